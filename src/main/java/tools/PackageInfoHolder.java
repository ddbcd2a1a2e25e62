/*
 * Keeps one shared catalogue of apps and a filtered list of ads, both parsed from XML, and pushes
 * the ads to registered listeners. The first getInstance call loads the bundled raw XML at once,
 * then starts an AsyncTask that downloads three XML files and reloads from them on the UI thread.
 * loadAppsInfo rebuilds the app map, merges descriptions and installed state into it, and filters
 * ads against this app's type, version and language. It then hands a copy of the result to each
 * live listener. The query methods read the app map to pick which apps to advertise.
 */
package tools;

import DataHelpers.ContentHelper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import interfaces.IAdReceiverCallback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tortevan.es2.R;

public class PackageInfoHolder
{
	/**
	 * getAppsToAd lists only apps with ids below PKG_PHES_PRO once the preferred app is installed.
	 */
	public  static final int  				PKG_PHES_PRO 	= 90;
	public  static final int  				PKG_PHES_HD 	= 99;
	
	public 	static final String 			appsListPath    = "tools/apps.xml";
	public 	static final String 			adsListPath    	= "tools/ads.xml";
	
	/**
	 * Keyed by hashCode, so a second listener with an equal hash is not added. Weak references let
	 * listeners be collected without unregistering.
	 */
	public 	Map<Integer, WeakReference<IAdReceiverCallback>>  	adCallBacks;	
	public 	Map<Integer, PkgInfo>  								appsContainer;
	public 	List<AdvInfo>  										advContainer;
	public  int  												preferedAdId;
	private Context     										contex;
	/**
	 * True only after a remote load, which makes addAdvCallback deliver ads at once.
	 */
	private boolean   											isUpdated;

	/**
	 * The holder class is initialized on first access, so the single instance is built lazily and
	 * only once, under the JVM's class-initialization locking.
	 */
	private static class SingletonHolder 
	{
		private static final PackageInfoHolder instance = new PackageInfoHolder();
	}
	
    /**
     * Fetches the app list, the descriptions for this language and the ad list one after another.
     * A failed request leaves its string empty, and the next request still runs.
     */
    private class Update extends AsyncTask<Void, Void, String> 
	{
    	private String  appsList = "";
    	private String  appsDesc = "";
    	private String  adsList  = "";	
    	/**
    	 * Selects the description file: lang 2 requests tools/apps_desc_2.xml.
    	 */
    	int appLang = 0;
    	Context  contex;
		
		public Update(Context cont)
		{
			contex = cont;
			appLang = contex.getResources().getInteger(R.integer.lang); 	
		}
		
		protected String doInBackground(Void... params) 
		{
			DefaultHttpClient 	client 		= new DefaultHttpClient();
			HttpGet 			httpGet 	= new HttpGet( ContentHelper.getInstance(contex).getServer() + appsListPath);
			try 
			{
				HttpResponse httpResponse = client.execute(httpGet);
				InputStream  content = httpResponse.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
				String s = ""; 
				while ( (s = buffer.readLine() ) != null ) 
				{
					// readLine drops line breaks, so the fetched text is joined into one line.
					appsList += s;
				}

			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			// Placed after the catch so the connection is released whether or not the request
			// succeeded.
			client.getConnectionManager().shutdown();
			
	  		DefaultHttpClient 	client1 	= new DefaultHttpClient();
			HttpGet 			httpGet1 	= new HttpGet( ContentHelper.getInstance(contex).getServer()  + "tools/apps_desc_" + String.valueOf(appLang) + ".xml" );
			try 
			{
				HttpResponse httpResponse = client1.execute(httpGet1);
				InputStream  content = httpResponse.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
				String s = ""; 
				while ( (s = buffer.readLine() ) != null ) 
				{
					appsDesc += s;
				}

			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			client1.getConnectionManager().shutdown();
			
	  		DefaultHttpClient 	client2 	= new DefaultHttpClient();
			HttpGet 			httpGet2 	= new HttpGet( ContentHelper.getInstance(contex).getServer()  + adsListPath);
			try 
			{
				HttpResponse httpResponse = client2.execute(httpGet2);
				InputStream  content = httpResponse.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
				String s = ""; 
				while ( (s = buffer.readLine() ) != null ) 
				{
					adsList += s;
				}

			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			client2.getConnectionManager().shutdown();
			
			return "";
		}

		@Override
		protected void onPostExecute(final String success) 
		{
			// Runs on the UI thread; local false marks the data as updated.
			PackageInfoHolder.this.loadAppsInfo(appsList, appsDesc, adsList, false);
		}
	}
    
		private PackageInfoHolder()
		{
			isUpdated   = false;
			adCallBacks = Collections.synchronizedMap(new HashMap<Integer, WeakReference<IAdReceiverCallback>> ());
			appsContainer = Collections.synchronizedMap(new HashMap<Integer, PkgInfo>() );
			advContainer = Collections.synchronizedList(new ArrayList<AdvInfo>() );
			preferedAdId = 0;
		}
		
		/**
		 * Listeners added after a remote load get a copy of the current ads at once, taken under
		 * the list's lock. They are then registered for later loads.
		 */
		public void addAdvCallback(IAdReceiverCallback cb)
		{
			if( isUpdated )
			{
				ArrayList<AdvInfo>  arrToret = new ArrayList<AdvInfo> ();
				synchronized (advContainer)
				{
					for( AdvInfo  advInfo : advContainer )
					{
						arrToret.add( advInfo );
					}
				}
		
				cb.onAdInfoReceived(arrToret);	
			}
			
			if( !adCallBacks.containsKey(cb.hashCode()) )
				adCallBacks.put(cb.hashCode() , new WeakReference<IAdReceiverCallback>(cb) );
		}
		
		public void remAdvCallback(IAdReceiverCallback cb)
		{
			if( adCallBacks.containsKey( cb.hashCode() ) )
				adCallBacks.remove( cb.hashCode() );
		}
		
		/**
		 * Three passes run in order, and each is skipped when its text parses to null. The app
		 * pass clears and rebuilds appsContainer, the description pass fills those new entries and
		 * sets install flags, and the ad pass reads those flags, so reordering the passes breaks
		 * the filtering. Input without the root element, or with a missing or non-numeric numeric
		 * attribute, throws, since getAttribute returns "" for an absent attribute.
		 */
		private void loadAppsInfo(String appsList, String appsDesc, String adsList, boolean local )
	    {
	    	Document doc = XMLHelper.getDomElement(appsList);
	    	if( doc != null )
	    	{
		        NodeList    nl 	   	= doc.getElementsByTagName("apps");
		        Element     appps   = (Element)nl.item(0);
		        
		        preferedAdId  = Integer.parseInt( appps.getAttribute("pref") );
		         
		        NodeList nlApp = appps.getElementsByTagName("app");
		        synchronized (appsContainer)
				{
		        	appsContainer.clear();
			        for (int i = 0; i < nlApp.getLength(); i++) 
			        {
			        	Element appElem = (Element)nlApp.item(i);
			        	
			        	int       id 			= Integer.parseInt( appElem.getAttribute("id")) ;
			        	String    namespace     = appElem.getAttribute("name");
			        	// paid="1" gives true; any other integer gives false.
			        	boolean   isPaid 		= (1 == Integer.parseInt( appElem.getAttribute("paid")) )  ? true : false;
			        	boolean   hasAds		= (1 == Integer.parseInt( appElem.getAttribute("ads")) )   ? true : false;
			        		        	
			        	appsContainer.put(id, new PkgInfo(id, namespace, isPaid, hasAds));
			     	}
				}	        
	    	}

	    	doc = XMLHelper.getDomElement(appsDesc);
	    	if( doc != null )
	    	{
		        NodeList nl = doc.getElementsByTagName("apps");		       
		        
		        Element element = (Element)nl.item(0);		 
		        NodeList nlApp = element.getElementsByTagName("app");
		        
				Intent mainIntent 					= new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// Only apps with a launcher activity count as installed.
				List<ResolveInfo> 	pkgAppsList 	= contex.getPackageManager().queryIntentActivities(mainIntent, 0);
	        	       
				synchronized (appsContainer)
				{
					for (int i = 0; i < nlApp.getLength(); i++) 
			        {
			        	Element appElem = (Element)nlApp.item(i);
			        	
			        	int id = Integer.parseInt( appElem.getAttribute("id")) ;			        	
			        	
			        	// An id present only in the description file gives null here, and is skipped.
			        	PkgInfo  pkg = appsContainer.get( id  );
			        	if( pkg == null )
			        		continue;
			        	
			        	pkg.tName 			= appElem.getAttribute("t_name");
			        	pkg.aName 			= appElem.getAttribute("a_name");
			        	pkg.aDesc 			= appElem.getAttribute("a_desc");
			        	pkg.path    		= appElem.getAttribute("icon");
			        	// Looks up a drawable named by the id, so id 12 gives pkg_12_icon; the
			        	// result is 0 when no such drawable exists.
			        	pkg.iconRes   		= contex.getResources( ).getIdentifier("pkg_"+id+"_icon", "drawable", contex.getPackageName() );
			        	
						for( ResolveInfo ri : pkgAppsList )
						{
							if( ri.activityInfo.applicationInfo.packageName.equalsIgnoreCase(pkg.namespace) )
							{
								pkg.isInatalled = true;
								break;
							}
						}
			        }
				}
	    	}
	        
	        doc = XMLHelper.getDomElement(adsList);
	        
	    	if( doc != null )
	    	{
		        NodeList nl = doc.getElementsByTagName("ads");
		        
		        Element 	element 	= (Element)nl.item(0);
		 
		        NodeList 	nlApp 		= element.getElementsByTagName("ad");
		        
		        synchronized (advContainer)
				{
		        	advContainer.clear();
				    for (int i = 0; i < nlApp.getLength(); i++) 
				    {
				       	Element adElem = (Element)nlApp.item(i);
				       	
				       	int id    		= Integer.parseInt( adElem.getAttribute("id")) ;
				       	int targetApp   = Integer.parseInt( adElem.getAttribute("host")) ;
				       	int advApp    	= Integer.parseInt( adElem.getAttribute("adv")) ;
				       	int targetLang  = Integer.parseInt( adElem.getAttribute("lang")) ;
				       	int targetV     = Integer.parseInt( adElem.getAttribute("v")) ;
				       	int appType    	= contex.getResources().getInteger(R.integer.app_type); 
				       	// ver stays -1 if this package's own info cannot be found.
				       	int ver = -1;
				       	try 
				       	{
				       		ver 		= contex.getPackageManager().getPackageInfo(contex.getPackageName(), 0 ).versionCode;
				       	} 
				       	catch (PackageManager.NameNotFoundException e1) 
				       	{
						}
				       
				  		int lang    	= contex.getResources().getInteger(R.integer.lang); 
				       
				      	// A host or language of -1, or a version of 0, means any. With app_type 5
				      	// and lang 1, an ad with host -1, lang 1, v 0 and adv 7 is kept only if
				      	// app 7 is in the catalogue and not installed, while host 3 drops it.
				      	boolean wrongHost = (targetApp != appType) && (targetApp != -1) ;
				      	boolean wrongVer  = (targetV   != ver    ) && (targetV != 0);
				      	boolean wrongLang = (targetLang != lang  ) && (targetLang != -1) ;
				      	// advApp and app_type share one id space, so ads for this very app are
				      	// dropped.
				      	boolean isSelfAd  = (advApp == appType);
				      	boolean nullApp   = null == appsContainer.get(advApp);
				      	boolean advAppWrong = false;
				      	if( !nullApp )
				      			advAppWrong = appsContainer.get(advApp).isInatalled;
				      	
				      	if( !wrongHost  && !wrongVer && !wrongLang && !isSelfAd && !nullApp && !advAppWrong)
				      		advContainer.add( new AdvInfo(id, targetApp, advApp, targetLang, targetV) );
				    }
				}
	    	}
	    	
	    	// The bundled load clears the flag; only a download sets it.
	    	isUpdated = local ? false : true;
	        
	        // Every listener receives this same list object.
	        ArrayList<AdvInfo>  arrToret = new ArrayList<AdvInfo> ();
	        synchronized (advContainer)
			{
				for( AdvInfo  advInfo : advContainer )
				{
					arrToret.add( advInfo );
				}
			}
			
			Iterator it = adCallBacks.entrySet().iterator();
		    while (it.hasNext()) 
		    {
		    	WeakReference<IAdReceiverCallback> curRef = (WeakReference<IAdReceiverCallback>) ((Map.Entry)it.next()).getValue();
		    	
		    	// Cleared references are skipped but stay in the map.
		    	if( curRef != null )
		    	{
		    		IAdReceiverCallback cb = curRef.get();
		    		if( cb != null )
		    			cb.onAdInfoReceived(arrToret);
		    	}
		    }
	    }
		
		/**
		 * Every call replaces the stored context, but loading runs only when no context was stored
		 * before, that is, on the first call.
		 */
		public void setContext(Context cont)
		{
			boolean needUpdate = contex == null;
			
			contex = cont;
			
			if( needUpdate )
			{
				// load local copy
				int langID = contex.getResources().getInteger(R.integer.lang);
				
				String appListLocal = XMLHelper.convertStreamToString(
						contex.getResources().openRawResource( R.raw.apps ) );
				
				String appDescLocal = XMLHelper.convertStreamToString( contex.getResources().openRawResource(
						contex.getResources().getIdentifier("apps_desc_"+langID,  "raw", contex.getPackageName()  )) );
				
				// The bundled pass gives no ad text and local true, so isUpdated stays false until
				// the download completes.
				loadAppsInfo(appListLocal, appDescLocal, "", true);
				
				// load remote copy
				Update  update = new Update(contex);
				update.execute();
			}
		}
		
		/**
		 * Each call passes its context to setContext, so later lookups use the most recent
		 * context.
		 */
		public static PackageInfoHolder getInstance(Context cont)
		{
			SingletonHolder.instance.setContext(cont);
		    return SingletonHolder.instance;
		}
		
		/**
		 * Recomputes the installed flag of every catalogue app from the launcher activities,
		 * clearing the flag first so removed apps read false. The ad list is not filtered again.
		 */
		public void Update(Context cnt)
		{
			Intent mainIntent 					= new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> 	pkgAppsList 	= cnt.getPackageManager().queryIntentActivities(mainIntent, 0);
        	       
			synchronized (appsContainer)
			{
				Iterator 	it 			= appsContainer.entrySet().iterator();
			    while (it.hasNext()) 
			    {
			    	Map.Entry<Integer, PkgInfo> pairs = (Map.Entry<Integer, PkgInfo>)it.next();
			    	
			    	PkgInfo  curApp = pairs.getValue();
			    	
			    	curApp.isInatalled = false;
			    			    	
			    	for( ResolveInfo ri : pkgAppsList )
					{
						ApplicationInfo ai = ri.activityInfo.applicationInfo;					
						if( ai.packageName.equalsIgnoreCase(curApp.namespace) )
						{
							curApp.isInatalled = true;
							break;
						}
					}
			    }
			}
		}
		
		/**
		 * Returns nothing when app_type is -1. Otherwise, if the preferred app is installed, it
		 * returns every ad-enabled, uninstalled app with an id below PKG_PHES_PRO; if not, it
		 * returns only the preferred app, so pref 7 not installed gives [app 7]. preferedAdId must
		 * name a catalogue entry.
		 */
		public ArrayList<PkgInfo> getAppsToAd()
		{
			ArrayList<PkgInfo>  ret	= new ArrayList<PkgInfo>() ;
			
			if ( contex.getResources().getInteger(R.integer.app_type) != -1)
			{
				if( appsContainer.get(preferedAdId).isInatalled )
				{
					synchronized (appsContainer)
					{
						Iterator 	it 			= appsContainer.entrySet().iterator();
					    while (it.hasNext()) 
					    {
					    	Map.Entry<Integer, PkgInfo> pairs = (Map.Entry<Integer, PkgInfo>)it.next();
					    	PkgInfo  curApp = pairs.getValue();
					    	
					    	if ( curApp.ads && !curApp.isInatalled && curApp.id < PKG_PHES_PRO )
					    		ret.add(curApp);
					    }
					}
				}
				else
				{
					ret.add(appsContainer.get(preferedAdId));
				}
			}
			
			return ret;
		}
		
		/**
		 * Works like getAppsToAd without the preferred app or the id limit: every ad-enabled app
		 * that is not installed, or nothing when app_type is -1.
		 */
		public ArrayList<PkgInfo> getAppsToStore()
		{
			ArrayList<PkgInfo>  ret	= new ArrayList<PkgInfo>() ;
			
			if ( contex.getResources().getInteger(R.integer.app_type) != -1)
			{
				synchronized (appsContainer)
				{
					Iterator 	it 			= appsContainer.entrySet().iterator();
				    while (it.hasNext()) 
				    {
				    	Map.Entry<Integer, PkgInfo> pairs = (Map.Entry<Integer, PkgInfo>)it.next();
				    	PkgInfo  curApp = pairs.getValue();
				    	
				    	if ( curApp.ads && !curApp.isInatalled )
				    		ret.add(curApp);
				    }
				}
			}
			
			return ret;
		}

		/**
		 * Returns null for an id not in the catalogue.
		 */
		public PkgInfo getPkgInfo(int id) {
			return appsContainer.get(id);
		}
}
