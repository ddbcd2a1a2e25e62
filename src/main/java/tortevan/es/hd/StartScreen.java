/*
 * Start screen activity that gates all of its setup behind the external storage write permission.
 * It asks for the permission in onCreate, and then runs finishInit once the permission is granted.
 * That can happen at once, from the permission dialog, or after a return from the system settings
 * screen that onActivityResult detects. finishInit wires the buttons, initialises Core with a type
 * code, loads the film strip when online and starts GCM registration. isPermissGranted guards the
 * lifecycle and billing hooks that touch the views finishInit prepares. A Timer started in onStart
 * posts to a main-thread Handler that cross-fades background bitmaps, and onStop stops it and
 * releases the bitmap. GCM broadcasts and onNewIntent refresh the like and comment badges, and ad
 * callbacks show at most one unseen ad per call.
 */
package tortevan.es.hd;

import DataHelpers.ContentHelper;

import SerializableCore.frameInfo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import core.Core;
import core.GCMContainer;
import core.UIHelper;

import interfaces.IAdReceiverCallback;
import interfaces.ICommandDoneCallback;
import interfaces.IEffectCallBack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import layouts.BillingV3Activity;
import layouts.FrameChooseLayout;
import layouts.GalleryAcivity;
import layouts.Info2Activity;
import layouts.MainActivity;
import layouts.StoreActivity;
import layouts.UserProfile;

import pritanor.UIController;

import tools.AdvInfo;
import tools.FileChecker;
import tools.GAnalyticsHelper;
import tools.ObjectSerializer;
import tools.PackageInfoHolder;
import tools.PkgInfo;
import tools.UpdateUtils;

/**
 * Acts as the billing activity through the updateOwned and setBillingSupported hooks. It receives
 * ad lists only between onStart and onStop, the window in which it is registered with
 * PackageInfoHolder.
 */
public class StartScreen extends BillingV3Activity implements IAdReceiverCallback {
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Key in the StartScreen-named preferences under which storeRegistrationId saves the
	 * versionCode current at registration time; getRegistrationId compares it with the running
	 * versionCode.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code handed to the Play Services error dialog that checkPlayServices shows for
	 * recoverable errors.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Sender ID (project number) used for GCM registration.
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * Created lazily, either in finishInit after a successful Play Services check or inside the
	 * background task if it is still null there.
	 */
	GoogleCloudMessaging gcm;
	/**
	 * Written on the AsyncTask worker thread by registerInBackground; finishInit reads it on the
	 * main thread to decide whether to register.
	 */
	String regid;
	
	private static final String TAG = "StartScreen";
	/**
	 * Request codes for startActivityForResult; onActivityResult has dedicated branches only for
	 * USERPROFILE_INTENT_CODE and FRAMECHOOSE_INTENT_CODE, and every other code only gets the
	 * common refresh. The store button passes UIController.ACTIVITY_STORE instead of
	 * STORE_INTENT_CODE.
	 */
	public static final int USERPROFILE_INTENT_CODE = 200;
	public static final int FRAMECHOOSE_INTENT_CODE = 201;
	public static final int SYSINFO_INTENT_CODE = 202;
	public static final int STORE_INTENT_CODE = 203;
	public static final int MAINWORK_INTENT_CODE = 204;
	public static final int VIEWPIC_INTENT_CODE = 205;
	
	/**
	 * Holds the rotating background; its bitmap is recycled whenever it is replaced and in onStop,
	 * so that bitmap must not be shared with any other view.
	 */
	private ImageView startScreenBackground;
	/**
	 * Created in onCreate on the main thread, so messages from the Timer thread make timerWorker
	 * run on the UI thread.
	 */
	private Handler timerHandler;
	/**
	 * A new Timer is created in each onStart; onStop cancels it and nulls it, so at most one Timer
	 * runs while the activity is started.
	 */
	private Timer backgroundTimer;
	
	/**
	 * Assigned only in finishInit and stays null until permission is granted, which is why
	 * onResume checks isPermissGranted before using it.
	 */
	private ProgressBar processRotator;
	
	/**
	 * Film strip container filled by UIHelper.FillFilm; onPause removes its child views, and it is
	 * null when finishInit ran offline.
	 */
	private LinearLayout linearis;
	
	/**
	 * Doubles as a "film loaded" flag: finishInit nulls it when offline, and onPause, onResume,
	 * onDestroy and the user profile result all skip UIHelper work when it is null.
	 */
	private LinearLayout baseLinearis;
	
	private Dialog dialog = null;
	/**
	 * The last ad dialog built by onAdInfoReceived; onDestroy dismisses it so its window is not
	 * leaked past the activity.
	 */
	private Dialog advDialog = null;
	
	 /**
	  * Passed to requestPermissions and matched in onRequestPermissionsResult.
	  */
	 private final int MY_PERMISSIONS_REQUEST_WRITE_STOREGE = 1002;
	 /**
	  * Set to true only in finishInit and never reset within this activity instance;
	  * onActivityResult uses it to avoid running finishInit a second time.
	  */
	 private boolean isPermissGranted = false;
	 
	 /**
	  * Fired by the "tortevan.es.GCM" broadcast registered in onStart, so the like and comment
	  * badges refresh while this screen is visible.
	  */
	 BroadcastReceiver gcmReceiver = new BroadcastReceiver() {
		    @Override
			public void onReceive(Context context, Intent intent) {
		    	prepareNotifers();
		    }
	 };

	/**
	 * Runs on the Timer's own thread, so it does no view work and only posts an empty message;
	 * with a null handler each tick does nothing.
	 */
	class ChangeBackgroundThread extends TimerTask {

		private Handler handler;

		public ChangeBackgroundThread(Handler ha) {
			handler = ha;
		}

		@Override
		public void run() {
			if (handler != null) {
				handler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Gets the next bitmap from StartScreenHelper and swaps it in. If an image is already showing,
	 * it fades out over 1200 ms; at the end of the fade the old bitmap is recycled, the new one is
	 * set and it fades in over another 1200 ms. A full swap therefore takes 2400 ms of animation.
	 * With no current drawable the new bitmap is set directly.
	 */
	public void timerWorker() {

		StartScreenHelper.getInstance(this).getNewBitmapSync(null,new IEffectCallBack() {
			
			@Override
			public void onApply(final Bitmap bmp) {
				
				Drawable prevDraw = startScreenBackground.getDrawable();
				
				
				 if(prevDraw != null) {
					
					 // Fade out the current background, then fade in the new one
					 AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
					 animation1.setDuration(1200);
					 
					 animation1.setAnimationListener(new Animation.AnimationListener() {
						  public void onAnimationStart(Animation animation) {
						  }
						  public void onAnimationRepeat(Animation animation) {
						  }
						  public void onAnimationEnd(Animation animation) {
							  
							// Read at the end of the fade, so this is still the old image, now
							// fully transparent; only BitmapDrawable backings are recycled, and
							// any other drawable is simply replaced.
							Drawable dr= startScreenBackground.getDrawable();
							
							if(dr instanceof BitmapDrawable) {
							    BitmapDrawable bitmapDrawable = (BitmapDrawable) dr;
							    Bitmap bitmap = bitmapDrawable.getBitmap();

							    if(bitmap != null)
							        bitmap.recycle();
							}
							  
							 startScreenBackground.setImageDrawable(new BitmapDrawable(getResources(), bmp));	   
							 AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
						     animation1.setDuration(1200);
						     
						     startScreenBackground.startAnimation(animation1);
						  }
					  });
					
					 startScreenBackground.startAnimation(animation1);
					 						 
				 } else {
					 // Taken on the first tick after onStart, because onStop cleared the drawable,
					 // so the first image appears without a fade.
					 startScreenBackground.setImageDrawable(new BitmapDrawable(getResources(), bmp));	   			       
				 }
				 
				
			
			}
		});
	}
	
	/**
	 * Returns true only when R.integer.isolated is 0 and Play Services reports SUCCESS. A
	 * recoverable error shows the resolution dialog but still returns false, so GCM registration
	 * is skipped until finishInit runs again.
	 */
	private boolean checkPlayServices() {
		 boolean ret = false;
		 
		 if(getResources().getInteger(R.integer.isolated) == 0) {
			 
			
			    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			    if (resultCode != ConnectionResult.SUCCESS) {
			        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
			            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
			                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
			        } else {
			            Log.i("GCM", "gcm not enabled");
			        }
			    } else {
			    	ret = true;
			    }
		 } else {
			 ret = false;
		 }
		    
		    return ret;
		}
	
	 /**
	  * True when there is an active network that is connected or connecting; no active network
	  * gives false. It is checked once in finishInit and again on every prepareUI call.
	  */
	 private boolean isOnline() {
		   	 ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		     NetworkInfo netInfo = cm.getActiveNetworkInfo();
		     if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		     return true;
		    }
		     return false;
	}
	 
	 
	 /**
	  * If the permission is already held, finishInit runs synchronously, still inside onCreate.
	  * Otherwise the answer arrives later in onRequestPermissionsResult. When a rationale is due,
	  * OK in the explanation dialog triggers the request and Cancel shows the no-access panel
	  * without asking.
	  */
	 private void askPermissions() {
		 if (ContextCompat.checkSelfPermission(this,
		                 Manifest.permission.WRITE_EXTERNAL_STORAGE)
		         != PackageManager.PERMISSION_GRANTED) {

		     // Should we show an explanation?
		     if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		             Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

		         // Show an explanation to the user *asynchronously* -- don't block
		         // this thread waiting for the user's response! After the user
		         // sees the explanation, try again to request the permission.

		    	 showMessageOKCancel(getString(R.string.permission_explanation),
		                 new DialogInterface.OnClickListener() {
		                     @Override
		                     public void onClick(DialogInterface dialog, int which) {
		                         ActivityCompat.requestPermissions(StartScreen.this,
		                                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                                 MY_PERMISSIONS_REQUEST_WRITE_STOREGE);
		                     } 
		                 },new DialogInterface.OnClickListener() {
		                     @Override
		                     public void onClick(DialogInterface dialog, int which) {
		                         noAccess();
		                     }
		                 });

		 
		     } else {

		         // No explanation needed, we can request the permission.

		         ActivityCompat.requestPermissions(this,
		                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                 MY_PERMISSIONS_REQUEST_WRITE_STOREGE);
		     }
		 } else {
			 finishInit();
		 }
		 
	 }
	 

	 
	 /**
	  * Builds and shows a two-button alert; each listener runs only when its button is pressed, so
	  * the caller must not wait on the result.
	  */
	 private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener,DialogInterface.OnClickListener cancelListener) {
	     new AlertDialog.Builder(this)
	             .setMessage(message)
	             .setPositiveButton(getString(android.R.string.ok), okListener)
	             .setNegativeButton(getString(android.R.string.cancel), cancelListener)
	             .create()
	             .show();
	 } 
	 
	 
	/**
	 * Only MY_PERMISSIONS_REQUEST_WRITE_STOREGE is handled, and any other request code is ignored.
	 * A cancelled request arrives with empty arrays and is treated like a denial, showing the
	 * no-access panel.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		  switch (requestCode) {
		    case MY_PERMISSIONS_REQUEST_WRITE_STOREGE: {
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0
		            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

		        	finishInit();

		        } else {
		        	noAccess();
		        }
		        return;
		    }


		 }
	  }

	 /**
	  * Runs the one-time setup after permission is granted: it wires the buttons, creates the
	  * FileChecker and UpdateUtils helpers and initialises Core. It then loads the film strip and
	  * user info when online, refreshes the header and badges and starts GCM registration.
	  * Core.Init must come before loadUserInfo, prepareUI and the GCM steps, which all go through
	  * Core.
	  */
	 private void finishInit() {
		 
		findViewById(R.id.noaccess).setVisibility(View.INVISIBLE);
		 
		// Set before prepareUI is called at the end of this method, because prepareUI returns
		// without doing anything while the flag is false.
		isPermissGranted = true;
		processRotator  = (ProgressBar)findViewById(R.id.progressBar2);
		processRotator.setVisibility(View.VISIBLE);
		
	 Button startbtn = (Button) findViewById(R.id.start_btn);
	 startbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent engineIntent = new Intent(StartScreen.this, FrameChooseLayout.class);
				startActivityForResult(engineIntent, FRAMECHOOSE_INTENT_CODE);
			}
	 });
	 
	  Button storeBtn=(Button)findViewById(R.id.rem_ads_btn);
	  storeBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				
				Intent wwIntent2 = new Intent(StartScreen.this, StoreActivity.class);
				StartScreen.this.startActivityForResult(wwIntent2, UIController.ACTIVITY_STORE);
				
			}
	  });
	  
	  Button galleryBtn=(Button)findViewById(R.id.gallery_btn);
	  galleryBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				
				startActivity(new Intent(StartScreen.this, GalleryAcivity.class));
			}
	  });
	  
	  ImageButton infoBtn = (ImageButton)findViewById(R.id.infoButton);	  
	  infoBtn.setVisibility(View.VISIBLE);	  
	  infoBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				Intent engineIntent = new Intent(StartScreen.this, Info2Activity.class);
				startActivityForResult(engineIntent, SYSINFO_INTENT_CODE);
			}
		});
	  
	   FileChecker.Init(this);
	   new UpdateUtils(this);
	  
       // Example of the mapping: app_type 0 gives 10, 4 gives 90, 6 and 7 both give 70, 9 gives
       // 81, and any value outside 0 to 9 gives 99.
       int myphType = 0;
		
		// Map the configured app flavour to the type code expected by Core
		switch (getResources().getInteger(R.integer.app_type)) {
			case 0: 
				myphType =  10;
				break;
			case 1: 
				myphType =  20;
				break;
			case 2: 
				myphType =  30;
				break;
			case 3: 
				myphType =  40;
				break;
			case 4: 
				myphType =  90;
				break;
			case 5: 
				myphType =  60;
				break;
			case 6:
			case 7:
				myphType =  70;
				break;
			case 8:
				myphType =  80;
				break;
			case 9:
				myphType =  81;
				break;
			default:
				myphType = 99;
		}


		Core.getInstance().Init(this,myphType);
		
		findViewById(R.id.scrollContainer).setVisibility(View.VISIBLE);
		baseLinearis = (LinearLayout)findViewById(R.id.base_linearis);		
		// Offline: the strip stays hidden and no user info or purchases are loaded in this run.
		if(!isOnline()) {
			baseLinearis.setVisibility(View.GONE);
			processRotator.setVisibility(View.INVISIBLE);		
		    Toast.makeText(this,getString(R.string.net_error),Toast.LENGTH_SHORT).show();		    
		    // finishInit is not run again, so nulling both layouts makes the lifecycle methods
		    // skip film clearing and refreshing for the rest of this activity's life.
		    baseLinearis = null;
		    linearis = null;
		    
		} else {
			processRotator.setVisibility(View.VISIBLE);
			baseLinearis.setVisibility(View.INVISIBLE);
			  linearis = (LinearLayout)findViewById(R.id.linearis);
			  // The spinner stays visible and the strip hidden until FillFilm reports completion.
			  // The callback also drops the snapshot background that onPause may have put on the
			  // container.
			  UIHelper.getInstance().FillFilm(this,linearis,new ICommandDoneCallback() {
				
				@Override
				public void onCommandDone() {
					processRotator.setVisibility(View.INVISIBLE);		
					baseLinearis.setVisibility(View.VISIBLE);
					
			        ((RelativeLayout)findViewById(R.id.scrollContainer)).setBackgroundDrawable(null);
					
				}});	
			  
			  // Purchases are refreshed only after user info has loaded, so the billing state
			  // matches the loaded user.
			  Core.getInstance().loadUserInfo(new ICommandDoneCallback() {
					
					@Override
					public void onCommandDone() {						
					    refreshPurchases();
						
					}});
			
		}
		
        // Both need Core initialised and isPermissGranted set, which is why they run at the end of
        // finishInit.
        prepareUI();
        prepareNotifers();
        
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            // An empty result means either no stored key or a key saved under another versionCode;
            // in both cases a new registration runs in the background.
            regid = getRegistrationId(this);

            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
        
	 }
	 
	 /**
	  * Shows the no-access panel, whose button opens this app's system settings page. On return,
	  * the permission re-check at the top of onActivityResult runs finishInit if access was
	  * granted there; request code 9987 has no case in the switch.
	  */
	 private void noAccess() {
		 findViewById(R.id.noaccess).setVisibility(View.VISIBLE);
	    	View allowAccess = findViewById(R.id.button_settings);
	    	allowAccess.setOnClickListener(new View.OnClickListener() {
	    	
	    	@Override
			public void onClick(View view) {
			  String pkgname = getPackageName();
			  Intent intent = new Intent();
			  intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			  intent.setData(Uri.parse("package:" + pkgname));
			  startActivityForResult(intent, 9987);
			}
			  });
	}

	/**
	 * Sets up the window and sends an analytics screen view, then creates the main-thread handler
	 * the background timer relies on. It prepares ContentHelper and PackageInfoHolder before
	 * askPermissions, because askPermissions may call finishInit right away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the framework throws once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setContentView(R.layout.start_screen);
		
	    Tracker t = GAnalyticsHelper.getInstance(this).getTracker();
	    // Set screen name.
	    // Where path is a String representing the screen name.
	    t.setScreenName(getClass().getName());
	    // Send a screen view.
	    t.send(new HitBuilders.AppViewBuilder().build());
		
		this.startScreenBackground = (ImageView) this.findViewById(R.id.start_screen_background);

		this.timerHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				timerWorker();
			}
		};	
		
		ContentHelper.getInstance(this);
		PackageInfoHolder.getInstance(this).Update(this);
		askPermissions();
	
	}
	
	
	
	/**
	 * Gets the current registration ID for application on GCM service.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
	    // The key comes from Core's preferences and the version from this activity's own
	    // preferences. Example: a key saved at versionCode 12 read by versionCode 13 returns ""
	    // and forces re-registration. A missing version entry reads as Integer.MIN_VALUE, which
	    // does not match a normal versionCode.
	    final SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = Core.getInstance().getPreferences(this).getGCMKey();	 
	    
	    if (registrationId.isEmpty()) {
	        Log.i(TAG, "Registration not found.");
	        return "";
	    }
	    // Check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	        Log.i(TAG, "App version changed.");
	        return "";
	    }
	    return registrationId;
	}
	
	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
	    // Holds the app version the registration ID was stored for.
	    return getSharedPreferences(StartScreen.class.getSimpleName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
	    // Looks up this app's own package, so NameNotFoundException is rethrown unchecked instead
	    // of being returned as a value.
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	
/**
 * Registers the application with GCM servers asynchronously.
 * <p>
 * Hands the registration ID to {@code Core} and stores the app versionCode
 * in the application's shared preferences.
 */
private void registerInBackground() {
    // doInBackground runs on a worker thread because register blocks on network I/O. On
    // IOException nothing is stored, so the next finishInit still finds no key and tries again. No
    // onPostExecute is overridden, so the returned message is discarded.
    new AsyncTask() {
        @Override
        protected Object doInBackground(Object... params) {
            String msg = "";
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(StartScreen.this);
                }
                regid = gcm.register(SENDER_ID);
                msg = "Device registered, registration ID=" + regid;

                // These steps are reached only after register returned without throwing, so a
                // failed registration never saves a version entry.
                sendRegistrationIdToBackend();

                // Persist the regID - no need to register again.
                storeRegistrationId(StartScreen.this, regid);
            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
            }
            return msg;
        }
    }.execute(null, null, null);
}

/**
 * Passes the registration ID to {@code Core} and stores the app versionCode
 * in the application's {@code SharedPreferences}.
 *
 * @param context application's context.
 * @param regId registration ID
 */
private void storeRegistrationId(Context context, String regId) {
    // Hands the key to Core and records the current versionCode under PROPERTY_APP_VERSION;
    // getRegistrationId later compares that pair. It runs on the AsyncTask thread, where the
    // blocking commit does not stall the UI.
    Core.getInstance().InitGCM(regId);
    final SharedPreferences prefs = getGCMPreferences(context);
    int appVersion = getAppVersion(context);
    Log.i(TAG, "Saving regId on app version " + appVersion);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(PROPERTY_APP_VERSION, appVersion);
    editor.commit();
}

	/**
	 * Hook for sending the registration ID to a server; currently does nothing.
	 */
	private void sendRegistrationIdToBackend() {
	}
	
	/**
	 * Only the badges are refreshed; the new intent is not stored with setIntent, so getIntent
	 * still returns the original one.
	 */
	@Override
	protected void onNewIntent (Intent intenet) {
		prepareNotifers();
		
	}

	/**
	 * For likes and then comments: a count above zero shows the panel with the number and starts
	 * the frame animation on the icon background, and a zero count hides the panel. Tapping a
	 * panel stops the animation, opens the matching section of Core's event log and cancels
	 * notification 786. The icon backgrounds must be AnimationDrawable, or the cast throws. The
	 * broadcast receiver also calls this; it is registered without a handler, so it runs on the
	 * main thread where view access is allowed.
	 */
	private void prepareNotifers() {
	
		RelativeLayout notiferLikes = (RelativeLayout)findViewById(R.id.notiferPanelHeart);
		
		if(GCMContainer.getInstance().getLikesCnt() > 0) {
			notiferLikes.setVisibility(View.VISIBLE);
			TextView txtLikes = (TextView)findViewById(R.id.notif_like_text);
			int count = GCMContainer.getInstance().getLikesCnt();
			txtLikes.setText(String.valueOf(count));
			ImageView likeImg = (ImageView) findViewById(R.id.notif_like_img);
		    AnimationDrawable frameAnimation = (AnimationDrawable) likeImg.getBackground();
		    frameAnimation.start();
		    notiferLikes.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					
					ImageView likeImg = (ImageView) findViewById(R.id.notif_like_img);
				    AnimationDrawable frameAnimation = (AnimationDrawable) likeImg.getBackground();		    		   
				    frameAnimation.stop();
				    
				    // Open the event log on the likes section
				    Core.getInstance().ShowEventLog(GCMContainer.ACT_LIKE); 
				    
				    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				    // Both panels cancel the same notification id, so opening either one clears
				    // that single status bar notification.
				    notificationManager.cancel(786);	
				}
			});
			
		} else {
			notiferLikes.setVisibility(View.INVISIBLE);
		}
		
		RelativeLayout notiferComments = (RelativeLayout)findViewById(R.id.notiferPanelComm);
		
		if(GCMContainer.getInstance().getCommentsCnt() > 0) {
			notiferComments.setVisibility(View.VISIBLE);
			TextView txtComm = (TextView)findViewById(R.id.notif_cmnt_text);
			int count = GCMContainer.getInstance().getCommentsCnt();
			txtComm.setText(String.valueOf(count));
			ImageView commImg = (ImageView) findViewById(R.id.notif_comm_img);
		    AnimationDrawable frameAnimation = (AnimationDrawable) commImg.getBackground();
		    frameAnimation.start();
		    notiferComments.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					
					ImageView commImg = (ImageView) findViewById(R.id.notif_comm_img);
				    AnimationDrawable frameAnimation = (AnimationDrawable) commImg.getBackground();		    		   
				    frameAnimation.stop();
				    
				    // Open the event log on the comments section
				    Core.getInstance().ShowEventLog(GCMContainer.ACT_COMMENT); 
				    
				    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				    notificationManager.cancel(786);		
				}
			});
			
		} else {
			notiferComments.setVisibility(View.INVISIBLE);
		}
		
		     
		
	}
	
	/**
	 * Does nothing until permission is granted. Otherwise it refreshes package info, shows the
	 * button row and switches the header by state. Online and signed in, the user panel slides in
	 * and opens the profile on tap. Online but signed out, the key icon slides in and opens a
	 * session on tap, then refreshes purchases. Offline, both are hidden. It runs from finishInit,
	 * onStart, onActivityResult and updateOwned, so it must stay safe to repeat.
	 */
	private void prepareUI() {
		
		if(isPermissGranted) {    
		PackageInfoHolder.getInstance(this).Update(this);
		LinearLayout btnsContainer = (LinearLayout)findViewById(R.id.lin_lay_btns_cont);
		btnsContainer.setVisibility(View.VISIBLE);

	    final ImageView login = (ImageView)findViewById(R.id.imageKey);
	    RelativeLayout usPanel = (RelativeLayout)findViewById(R.id.userPanel);

	       if(isOnline()) {
	           if(Core.getInstance().isSigned()) {
	        	 
	        	  
	        	   // Signed in with no user object yet: the name label keeps whatever text it
	        	   // already had.
	        	   if(Core.getInstance().getUser()!=null) {
	        	  
	        		   TextView usName = (TextView)findViewById(R.id.loginName);
	           	       usName.setText(Core.getInstance().getUser().name);
	        	   }
	           	       
	           	      login.setVisibility(View.INVISIBLE);
	           	      login.setAnimation(null);
	           	      usPanel.setVisibility(View.VISIBLE);
	           	
	           	      
	           	    // The panel starts 100 px above its place and slides down over 500 ms;
	           	    // fillAfter keeps it at the end position.
	           	    TranslateAnimation animation2 = new TranslateAnimation(0,0,-100,0); 
	                animation2.setDuration(500);
	                animation2.setFillAfter(true);
	                usPanel.setAnimation(animation2); 
	           	      
	          
	           	     usPanel.setOnClickListener(new View.OnClickListener() {
					
						@Override
						public void onClick(View arg0) {
							
							Intent wwIntent = new Intent(StartScreen.this, UserProfile.class);
							wwIntent.putExtra("id",Core.getPid());
							StartScreen.this.startActivityForResult(wwIntent, USERPROFILE_INTENT_CODE);					
						}
					});
	        	   
	           } else {
	        	   
	        	   // The key icon starts 100 px to the left and slides into place over 500 ms.
	        	   TranslateAnimation animation2 = new TranslateAnimation(-100,0,0,0); 
	                    animation2.setDuration(500);
	                    animation2.setFillAfter(true);
	                    login.setAnimation(animation2); 
	                
	        	   
	        	   login.setVisibility(View.VISIBLE);
	        	   usPanel.setAnimation(null);
	        	   usPanel.setVisibility(View.INVISIBLE);
	        	   login.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View arg0) {						
							Core.getInstance().openSession(new ICommandDoneCallback() {
								
								@Override
								public void onCommandDone() {					
								    refreshPurchases();
									
								}});
						}
					});
	           }
	     } else { 
	    	 login.setVisibility(View.INVISIBLE);
	    	 usPanel.setVisibility(View.INVISIBLE);
	     }
		}
	}
	
	
	

	/**
	 * First re-checks the permission, which covers returning from the settings screen opened by
	 * noAccess. Once granted, it points Core back at this activity and refreshes the header,
	 * badges and purchases for every result, then handles specific requests. Request 55 with
	 * result 66 finishes this activity. A frame chosen with RESULT_OK is passed on unchanged to
	 * MainActivity, whose result comes back here under MAINWORK_INTENT_CODE and takes the default
	 * branch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Permission may have been granted from the system settings screen
		if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED) && (!isPermissGranted)) {
			finishInit();
		
		}
		if(isPermissGranted) {			
		Core.getInstance().setContext(this);
		
		prepareUI();
		prepareNotifers();
		
		refreshPurchases();
		switch (requestCode) {
		    case 55:
		    	if(resultCode == 66) finish();
		    	break;
			case USERPROFILE_INTENT_CODE:
				
				if(resultCode == Activity.RESULT_OK) {
			    // When the profile screen does not set "requre_clear", the default true is passed
			    // to UIHelper.clear, and it is called only if the film was loaded.
			    boolean needClear = data.getBooleanExtra("requre_clear", true);
			    
			    	if(baseLinearis != null) UIHelper.getInstance().clear(needClear);
				}
			break;
				
			case FRAMECHOOSE_INTENT_CODE:
				if(resultCode == Activity.RESULT_OK) {
				frameInfo info = (frameInfo) data.getSerializableExtra("frame_info");
						
			if(info != null) {
				 
				Intent engineIntent = new Intent(this, MainActivity.class);
				engineIntent.putExtra("frame_info", info);
				startActivityForResult(engineIntent, MAINWORK_INTENT_CODE);
			}
				}
			break;
						
			default:
				break;
		}
		}
	}

	/**
	 * Draws the view into a new ARGB_8888 bitmap of its current size, at 4 bytes per pixel, e.g.
	 * 1080 by 600 takes about 2.6 MB. createBitmap throws on a zero width or height, so callers
	 * must check the size first, as onPause does.
	 */
	public static Bitmap loadBitmapFromView(View v) {
	    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(b);
	    v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
	    v.draw(c);
	    return b;
	}
	
	/**
	 * Before clearing the strip, a snapshot of the container becomes its background, so the area
	 * does not go blank while the film is removed. FillFilm's done callback in finishInit is where
	 * that background is reset to null. The size check skips the snapshot when the container has
	 * not been laid out yet.
	 */
	@Override
	public void onPause() {
		  if(isPermissGranted) {
			   
		    RelativeLayout scroll = (RelativeLayout)findViewById(R.id.scrollContainer);
		    
		    // Keep a snapshot of the film strip as background while it is cleared
		    if(scroll.getWidth() > 0 && scroll.getHeight() >0) {
		    	
		    	Bitmap b = loadBitmapFromView(scroll);
		    	
		      scroll.setBackgroundDrawable(new BitmapDrawable(getResources(), b));
		    }		 
		    
		    
		  
			
			if( baseLinearis != null)  {
				UIHelper.getInstance().Clear();
			}
			
			if(linearis != null) {
				linearis.removeAllViews();   
		        
		       
			}
			
			if( baseLinearis != null) baseLinearis.setVisibility(View.INVISIBLE);
			
		  }
		
		super.onPause();
	}

	/**
	 * When the film was loaded, this shows the spinner and asks UIHelper to refresh the strip that
	 * onPause cleared; before permission is granted it does nothing.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(isPermissGranted) { 
		if( baseLinearis != null) {
			
		        processRotator.setVisibility(View.VISIBLE);		
		        UIHelper.getInstance().Refresh();
		   
		}
		} 
	}
	
	/**
	 * The first timer run has zero delay, so a background is requested right away, then every
	 * R.integer.timer_interval milliseconds. The ad callback and the GCM receiver are registered
	 * here and removed in onStop, so they are active only while the activity is started.
	 */
	@Override 
	protected void onStart() {		
		super.onStart();
		
		 backgroundTimer = new Timer();
		   backgroundTimer.schedule(new ChangeBackgroundThread(this.timerHandler),  
				   0,
				   getResources().getInteger(R.integer.timer_interval));  		   	    	
	       
           PackageInfoHolder.getInstance(this).addAdvCallback(this);         		       
           registerReceiver(gcmReceiver,  new IntentFilter("tortevan.es.GCM"));       
	       prepareUI();
		
		
	}

	@Override
	protected void onStop() {

		// Recycling the bitmap and clearing the view frees memory while stopped, and makes the
		// first timerWorker after the next onStart take the no-fade branch.
		Drawable dr= startScreenBackground.getDrawable();
		
		if(dr instanceof BitmapDrawable) {
		    BitmapDrawable bitmapDrawable = (BitmapDrawable) dr;
		    Bitmap bitmap = bitmapDrawable.getBitmap();

		    if(bitmap != null)
		        bitmap.recycle();
		   
		    startScreenBackground.setImageDrawable(null);
		}
		
		if (this.backgroundTimer != null) {
			this.backgroundTimer.cancel();
			this.backgroundTimer = null;
		}
		
		super.onStop();
		
		// These undo the registrations made in onStart; unregisterReceiver throws if the receiver
		// is not registered, so the onStart and onStop pairing must be kept.
		PackageInfoHolder.getInstance(this).remAdvCallback(this);   
		unregisterReceiver(gcmReceiver);  

	}
	
	/**
	 * Releases UIHelper's film only if it was loaded, and dismisses any open dialogs so their
	 * windows are not leaked when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		
		if( baseLinearis != null) {
			
			UIHelper.getInstance().Clear();
		   
		}
		
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		
		if(advDialog != null) {
			advDialog.dismiss();
			advDialog = null;
		}
		
		super.onDestroy();
		
	}

	/**
	 * Billing hook: once permission is granted it rebuilds the header so that it reflects what the
	 * user owns; it returns false in every case.
	 */
	@Override
	protected boolean updateOwned() {
		if(isPermissGranted) { 
		prepareUI();
		}
		return false;
	}

	@Override
	protected void setBillingSupported(boolean supp) {
		
		
	}

	@Override
	public void onAdInfoReceived(ArrayList<AdvInfo> adList) {
		
		// Ads already shown to the user
		   SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());	
		   // The set of ad ids already shown is stored serialized under "shown_ads"; when the key
		   // is absent, a serialized empty set is used, so the first run starts with nothing
		   // shown.
		   HashSet<Integer> showedAds = (HashSet<Integer>) ObjectSerializer.deserialize(mPrefs.getString("shown_ads", ObjectSerializer.serialize(new HashSet<Integer>())));
		   
		// The first ad not yet in the shown set is shown and added to it; an empty list or a list
		// of already shown ads leaves no effect.
		if(adList.size()>0) {	
		
			// Example: ids 3, 5 and 7 with {3} stored show ad 5 and save {3, 5}; the next call
			// with the same list shows ad 7.
			for(AdvInfo advInfo: adList) {
			    if(! showedAds.contains(advInfo.id)) {
			    	// The package info for the ad's package supplies the dialog title, description
			    	// and the link that the positive button opens through ACTION_VIEW.
			    	final PkgInfo pkg = PackageInfoHolder.getInstance(this).getPkgInfo(advInfo.adv);
			    	advDialog = new AlertDialog.Builder(this)
			    			.setTitle(pkg.aName)
			    			.setMessage(pkg.aDesc)
			    			.setPositiveButton(R.string.adv_get_txt, new DialogInterface.OnClickListener() {
			    				@Override
			    				public void onClick(DialogInterface dialog, int which) {
			    					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pkg.marketLink)));
			    				}
			    			})
			    			.setNegativeButton(android.R.string.cancel, null)
			    			.create();
			    	advDialog.show();
			    	showedAds.add(advInfo.id);
			    	// The id is saved as soon as the dialog appears, so an ad the user cancels
			    	// still counts as shown and is not offered again.
			    	mPrefs.edit().putString("shown_ads", ObjectSerializer.serialize(showedAds)).commit();
			    	break;
			    }
			}
		}
	}

}
