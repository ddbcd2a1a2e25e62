/*
 * Signs a user in by email and password, by Facebook or by VK, then loads the user's profile and
 * closes the screen. A social login first fetches the provider's profile into OAuthUser and asks
 * the server whether a matching account exists. If it exists, a provider login request is sent
 * right away. If not, ConfirmRegisterLayout is started with request code 365, and its result sends
 * that login request. Every successful login leads to a user-info request, whose answer is stored
 * in Core, reported through doneCallBack and ends the activity. One progress dialog is shared by
 * all these steps, shown when a step starts and hidden or dismissed when a step ends or fails.
 */
package layouts;

import Requests.RequestIsFbExist2;
import Requests.RequestIsVKExist;
import Requests.RequestLoginFacebook2;
import Requests.RequestLoginVK;
import Requests.RequestUserInfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCaptchaDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKRequest.VKRequestListener;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKUsersArray;
import com.vk.sdk.util.VKUtil;

import core.Core;

import data.CSocUserInfo;
import data.ErrorResponse;
import data.PExist;
import data.PUser;

import interfaces.BaseRequestData;
import interfaces.ICommandDoneCallback;
import interfaces.IRequestCallback;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tortevan.es.core.R;

import tools.GAnalyticsHelper;

public class LoginSelectorLayout extends Activity implements IRequestCallback
{
	/**
	 * Read permissions the Facebook session must hold before the profile is fetched; the Facebook
	 * click handler asks for any that are missing.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("email");
	private ProgressDialog mProgressDialog;
	/**
	 * Static, so it is shared by every instance; it is called once the fetched user is stored in
	 * Core, just before finish. Left null, no one is told.
	 */
	public static ICommandDoneCallback doneCallBack;
	
	/**
	 * Social profile waiting for the existence check or for the registration confirmation. It is
	 * set by RequestVKUserLogin or RequestFBUserLogin and set back to null once a login request is
	 * sent or the confirmation result is handled.
	 */
	private CSocUserInfo OAuthUser = null;
	
	/**
	 * Opened Facebook session saved by the login callback; RequestFBUserLogin needs it for the
	 * ids_for_business call and closes it there.
	 */
	private Session fbSession = null;
	
	/**
	 * Returns false at the first element of subset that superset lacks, else true; an empty subset
	 * gives true. Example: ["email"] against ["public_profile", "email"] gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) 
	{
	    for (String string : subset) 
	    {
	        if (!superset.contains(string)) 
	        {
	            return false;
	        }
	    }
	    return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Log.i("VKFingerprint", VKUtil.getCertificateFingerprint(this, this.getPackageName())[0]);
		// Both a new token and an accepted stored token lead to VKgetUser; an expired token starts
		// authorization again with the "photos" scope; a denied authorization is ignored.
		VKSdk.initialize(new VKSdkListener()
		{
			@Override
			public void onTokenExpired(VKAccessToken expiredToken) 
			{
				VKSdk.authorize("photos");
			}
			
			@Override
			public void onCaptchaError(VKError captchaError) 
			{
				new VKCaptchaDialog(captchaError).show();
			}
			
			@Override
			public void onAccessDenied(VKError authorizationError) {}
			
			@Override
			public void onReceiveNewToken(VKAccessToken newToken) 
			{
				VKgetUser(newToken);
			}
			@Override
			public void onAcceptUserToken(VKAccessToken token)
			{
				VKgetUser(token);
			}
		}, getResources().getString(R.string.vk_app_id));
		
		// log the signing key hash
        try 
        {
        	String packageName = getPackageName();
            PackageInfo info = getPackageManager().getPackageInfo(
                    packageName, 
                    PackageManager.GET_SIGNATURES); 
            for (Signature signature : info.signatures) 
            {
                // One SHA digest per signing signature, logged as Base64; both checked exceptions
                // are swallowed, so a failure here does not stop onCreate.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.i("KeyHash:", hash);
            }
        } 
        catch (PackageManager.NameNotFoundException e) {} 
        catch (NoSuchAlgorithmException e) {}
		
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_selector_form);
		
		// finish only schedules the close, so the rest of the setup below still runs.
		if(Core.getInstance().isSigned())
		{
			setResult(100);
			finish();
		}
		
		Tracker t = GAnalyticsHelper.getInstance(this).getTracker();
		t.setScreenName(this.getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());
		
		Button faceBtn = (Button)findViewById(R.id.facebook);
		faceBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				 // Passing true allows the login UI to appear; the status callback can run for
				 // several states, and only an opened session goes on.
				 Session.openActiveSession(LoginSelectorLayout.this, true, new Session.StatusCallback() 
				 {
			        @Override
			        public void call(Session session, SessionState state,
			                Exception exception) 
			        {	       
			            if (session.isOpened()) 
			            {   
			            	List<String> permissions = session.getPermissions();
			                // Without the email permission, a new read-permission request is made
			                // and this call ends without fetching the profile.
			                if (!isSubsetOf(PERMISSIONS, permissions)) 
			                {
			                    Session.NewPermissionsRequest newPermissionsRequest = new Session
			                            .NewPermissionsRequest(LoginSelectorLayout.this, PERMISSIONS);
			                            
			                    session.requestNewReadPermissions(newPermissionsRequest);
			                    return;
			                }
			                
			                if(mProgressDialog != null)
			    				mProgressDialog.show();
			                
			                fbSession = session;
			            	// On success the profile goes to RequestFBUserLogin; on a Graph error
			            	// the dialog is hidden and no message is shown.
			            	Request meRequest = Request.newMeRequest(session, new Request.GraphUserCallback() 
			            	{
			            		@Override
			                    public void onCompleted(GraphUser userdata, Response response) 
			                    {
			                        // if the response is successful
			                        if (response.getError() == null) 
			                        {
			                            RequestFBUserLogin(userdata);
			                        }
			                        else
			                        {
			    						if(mProgressDialog != null)
			    							mProgressDialog.hide();
			                        }
			                     }
			                 });
			            	
			                 meRequest.executeAsync();
			            }
			        }
			    });
			}
		});
		
		Button vktn = (Button)findViewById(R.id.vk);
		vktn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The outcome arrives through the VKSdkListener above, after onActivityResult
				// forwards the result to VKUIHelper.
				VKSdk.authorize("photos");
			}
		});
		
		Button forPass = (Button)findViewById(R.id.restore);
		forPass.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent restoreIntent = new Intent(LoginSelectorLayout.this, InternalWeb.class);
                restoreIntent.putExtra("url","https://www.app.example/m/restorepass.php");
                // Uses request code 100, the same as registration, so a RESULT_REGISTERED result
                // from either screen is handled the same way.
                LoginSelectorLayout.this.startActivityForResult(restoreIntent, 100);
			}
		});
		
		Button signOnBtn = (Button)findViewById(R.id.signin_btn);
		if(signOnBtn != null)
		{
			signOnBtn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// Both fields are checked before anything is sent, so both errors can show at
					// once. Example: "a@b" fails the email pattern and a five-character password
					// fails the length check.
					boolean bDoRegister = true;
					
					EditText loginEd = (EditText)findViewById(R.id.email_txt);
					if(isEmailValid(loginEd.getText().toString()) == false)
					{
						bDoRegister = false;
				        loginEd.setError(getString(R.string.invalid_email));
					}
					
					EditText passEd = (EditText)findViewById(R.id.pass_txt);
					if(passEd.getText().length() < 6)
					{
						passEd.setError(getString(R.string.invalid_pass));
						bDoRegister = false;
					}
					
					if(bDoRegister == true)
					{
						if(mProgressDialog != null)
							mProgressDialog.show();
						
						Core.getInstance().setContext(LoginSelectorLayout.this);
						// Passes the activity itself, which implements IRequestCallback; a
						// REQUEST_SIGNIN answer then goes on to the user-info request in
						// onRequestOk.
						Core.getInstance().SigninUser(LoginSelectorLayout.this, loginEd.getText().toString(), passEd.getText().toString());
					}
				}
			});
		}
		
		final Button registerBtn = (Button)findViewById(R.id.register);
		registerBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Tracker t = GAnalyticsHelper.getInstance(LoginSelectorLayout.this).getTracker();
				t.send(new HitBuilders.EventBuilder()
		            .setCategory(getResources().getString(R.string.ga_event_category_social_engine))
		            .setAction(getResources().getString(R.string.ga_event_action_social_register))
		            .build());
				
				
				Intent registerIntent = new Intent(LoginSelectorLayout.this, RegisterLayout.class);
                LoginSelectorLayout.this.startActivityForResult(registerIntent, 100);
				
			}
		});
		
		// The dialog is built last in onCreate, which is why each handler checks it for null
		// before use; it cannot be cancelled by the user.
		mProgressDialog = new ProgressDialog(this);
    	
    	mProgressDialog.setMessage(getText(R.string.process));
    	mProgressDialog.setIndeterminate(false);
    	mProgressDialog.setMax(100);
    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	mProgressDialog.setCancelable(false);
	}
	
	private void VKgetUser(VKAccessToken token)
	{
		if(mProgressDialog != null)
			mProgressDialog.show();
		// Looks up the user whose id is carried by the token.
		VKRequest request = VKApi.users().get(VKParameters.from(VKApiConst.USER_IDS, token.userId));
		request.executeWithListener(new VKRequestListener() 
		{
            private static final long serialVersionUID = -4311712479562080606L;
            @Override
            public void onComplete(VKResponse response) 
            {
            	VKUsersArray usr = new VKUsersArray();
            	try 
            	{
					usr.parse(response.json);
					// Only the first user of a non-empty result goes on; a JSON error is only
					// logged.
					if(usr.size() > 0)
					{
	            		VKApiUser user = usr.get(0);
	            		RequestVKUserLogin(user);
					}
				} 
            	catch (JSONException e) 
            	{
					e.printStackTrace();
				}
            }

            @Override
            public void onError(VKError error) 
            {
        		if(mProgressDialog != null)
        			mProgressDialog.hide();
                // Shows the VK error code and message returned by the SDK.
                Toast.makeText(LoginSelectorLayout.this, String.format("VK Error %d: %s", error.errorCode, error.errorMessage), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) 
            {
        		// Runs for each failed attempt, hiding the dialog even if later attempts remain.
        		if(mProgressDialog != null)
        			mProgressDialog.hide();
            }
        });
	
	}
	
	public static boolean isEmailValid(String email) 
	{
		boolean isValid = false;
		String expression = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		if (matcher.matches()) 
		{
			isValid = true;
		}
		return isValid;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        // Facebook and VK get every result first, so their own login flows work whatever the
        // request code.
        if (Session.getActiveSession() != null)
        {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
        
        VKUIHelper.onActivityResult(requestCode, resultCode, data);
        
		switch(requestCode)
		{
		// Result of the register or restore screens; only RESULT_REGISTERED loads the user's info.
		case 100:
			if(resultCode == RegisterLayout.RESULT_REGISTERED)
			{
				if(mProgressDialog != null)
					mProgressDialog.show();
				RequestUserInfo req = new RequestUserInfo();
				req.addOnOkCallback(this);
				req.addOnFailCallback(this);
				req.Request(Core.getPid());
			}
			break;
			
		// Result of ConfirmRegisterLayout. A returned "name" extra replaces the provider's name
		// before the provider login is sent; OAuthUser is cleared whether or not the user
		// confirmed.
		case 365:
			if(resultCode == RESULT_OK)
			{
				if(OAuthUser == null)
					break;
				
				if(mProgressDialog != null)
					mProgressDialog.show();
				String name = data.getStringExtra("name");
				if(name != null)
					OAuthUser.name = name;
				
				switch(OAuthUser.type)
				{
					case CSUSER_FB:
						RequestLoginFacebook2 reqFb = new RequestLoginFacebook2();
						reqFb.addOnOkCallback(this);
						reqFb.addOnFailCallback(this);
						reqFb.Request(OAuthUser.id, OAuthUser.name, OAuthUser.email,OAuthUser.getIDSJson());
						break;
					case CSUSER_VK:
						RequestLoginVK req = new RequestLoginVK();
						req.addOnOkCallback(this);
						req.addOnFailCallback(this);
						req.Request(OAuthUser.id, OAuthUser.name, OAuthUser.photo);
						break;
				}
			}
			OAuthUser = null;
			break;
		
		// The Facebook authorize result also goes to the superclass and to the active session
		// here.
		case Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE:
		        super.onActivityResult(requestCode, resultCode, data);
		        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		      break;
		}
	}
	
	private void RequestVKUserLogin(VKApiUser usr)
	{
		// A missing 100-pixel photo becomes "none", so the VK login always gets a non-null photo
		// value.
		String photo = usr.photo_100;
		if(photo == null)
			photo = "none";
		// onRequestOk reads OAuthUser when the existence answer comes back, so it must be set by
		// then.
		RequestIsVKExist vkExist = new RequestIsVKExist();
		vkExist.addOnOkCallback(this);
		vkExist.addOnFailCallback(this);
		vkExist.Request(String.valueOf(usr.id));
		
		
		OAuthUser = CSocUserInfo.CreateVKUser(usr.first_name + " " + usr.last_name, String.valueOf(usr.id), photo);
		
	}
	
	private void RequestFBUserLogin(GraphUser usr)
	{
		
		if(fbSession != null)
		{
			// The email comes from the Graph user's "email" property and may be absent.
			OAuthUser = CSocUserInfo.CreateFBUser(usr.getName(), usr.getId(), (String)usr.getProperty("email"));
			
			// Reads the user's IDs per business app; each entry's app id and user id is added to
			// OAuthUser.fbIDs when that list exists, and the collected IDs, as JSON, are sent to
			// the existence check.
			new Request(fbSession, "/me/ids_for_business", null, HttpMethod.GET, new Request.Callback()
			{
				@Override
				public void onCompleted(Response response) 
				{
					// the session's token is cleared once this last Graph call has used it
					fbSession.closeAndClearTokenInformation();
					GraphObject graphObject = response.getGraphObject();
					if (graphObject != null)
					{
						JSONObject innerJSONObject = graphObject.getInnerJSONObject();
						try 
						{
							JSONArray array = innerJSONObject.getJSONArray("data");
							for(int i = 0; i < array.length(); i++)
							{
								JSONObject object = (JSONObject) array.get(i);
								JSONObject appObj = (JSONObject) object.get("app");
								if(OAuthUser.fbIDs != null)
									OAuthUser.fbIDs.add(OAuthUser.new FBAccInfo(String.valueOf(appObj.get("id")), String.valueOf(object.get("id"))));
								
							}
							
							RequestIsFbExist2 fbExist = new RequestIsFbExist2();
							fbExist.addOnOkCallback(LoginSelectorLayout.this);
							fbExist.addOnFailCallback(LoginSelectorLayout.this);
							fbExist.Request(OAuthUser.getIDSJson());
						} 
						catch (JSONException e) 
						{
							// A malformed answer is only logged; no existence check is sent.
							e.printStackTrace();
						}
					}
					else
					{
						if(mProgressDialog != null)
							mProgressDialog.hide();
						// A missing Graph object ends the flow with the server-error message.
						Toast.makeText(LoginSelectorLayout.this, getString(R.string.wrong_auth_serv_error), Toast.LENGTH_SHORT).show();
					}
				}
			}).executeAsync();
			
		}
	}

	@Override
	public void onRequestOk(BaseRequestData respData) 
	{
		switch(respData.requestType)
		{
			// Each kind of successful login continues by loading the profile for Core.getPid().
			case Core.REQUEST_SIGNIN:
			case Core.REQUEST_LOGIN_FB:
			case Core.REQUEST_LOGIN_VK:
			case Core.REQUEST_LOGIN_FB_2:
				RequestUserInfo req = new RequestUserInfo();
				req.addOnOkCallback(this);
				req.addOnFailCallback(this);
				req.Request(Core.getPid());
				break;
			case Core.REQUEST_USER_INFO:
				// The stored user ends the flow: the callback runs, the dialog is dismissed,
				// result 0 is set and the activity closes.
				PUser user = (PUser)respData;
				Core.getInstance().setUser(user);
				if(doneCallBack != null)
					doneCallBack.onCommandDone();
				if(mProgressDialog != null)
					mProgressDialog.dismiss();
				setResult(0);
				finish();
				break;
			// One handler serves every existence check; the pending OAuthUser decides whether the
			// Facebook or the VK login is sent.
			case Core.REQUEST_IS_FB_EXIST:
			case Core.REQUEST_IS_VK_EXIST:
			case Core.REQUEST_IS_WEIBO_EXIST:
			case Core.REQUEST_IS_FB_EXIST_MULTY:
				PExist exi = (PExist)respData;
				if(exi.isExist)
				{
					if(OAuthUser != null)
					{
						// existing account: log in directly
						switch(OAuthUser.type)
						{
							case CSUSER_FB:
								RequestLoginFacebook2 reqFb = new RequestLoginFacebook2();
								reqFb.addOnOkCallback(this);
								reqFb.addOnFailCallback(this);
								reqFb.Request(OAuthUser.id, OAuthUser.name, OAuthUser.email,OAuthUser.getIDSJson());
								break;
							case CSUSER_VK:
								RequestLoginVK reqVK = new RequestLoginVK();
								reqVK.addOnOkCallback(this);
								reqVK.addOnFailCallback(this);
								reqVK.Request(OAuthUser.id, OAuthUser.name, OAuthUser.photo);
								break;
						}
						OAuthUser = null;
					}
					break;
				}
				
				// new account: ask the user to confirm registration
				if(OAuthUser != null)
				{
					if(mProgressDialog != null)
						mProgressDialog.dismiss();
					Intent confirmIntent = new Intent(this, ConfirmRegisterLayout.class );
					confirmIntent.putExtra("photo", OAuthUser.photo);
					confirmIntent.putExtra("name", OAuthUser.name);
					startActivityForResult(confirmIntent, 365);
				}
				break;
		}
	}

	@Override
	public void onRequestFail(ErrorResponse badAnsw) 
	{
		// Every failure ends the shown step; code 2 means a wrong login or password, and all other
		// codes show the generic server error.
		if(mProgressDialog != null)
			mProgressDialog.dismiss();
		
		switch(badAnsw.code)
		{
			case 2:
				Toast.makeText(this, getString(R.string.wrong_auth_login_pass), Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(this, getString(R.string.wrong_auth_serv_error), Toast.LENGTH_SHORT).show();
				break;
		}
		
	}

	@Override
	public void onNewItems(BaseRequestData respData) 
	{
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	    // VKUIHelper is told of resume and destroy so the VK SDK's UI can follow this activity.
	    VKUIHelper.onResume(this);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
        VKUIHelper.onDestroy(this);
	}
	
}
