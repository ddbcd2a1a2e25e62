/*
 * Lists frame categories from GoodsHelper and returns a chosen frame's frameInfo to the caller
 * under the "frame_info" extra with RESULT_OK. A category tap opens a full-screen dialog with a
 * grid of that category's frames, whose clicks come back through onItemClick to
 * processFrameLoading. processFrameLoading either asks the user to buy a locked paid frame,
 * downloads the frame through DownloadManager before returning it, or returns it at once. The
 * categoryDialog field is shared by the dialog builders, the purchase prompt and onDestroy, and
 * adapter.restore undoes adapter.clear when a dialog is cancelled or another activity returns.
 */
package layouts;

import Adapters.FrameLazyAdapter;
import Adapters.FramesCategoryAdapter;

import DataHelpers.FramesHelper;
import DataHelpers.GoodsHelper;

import SerializableCore.frameInfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import core.Core;

import interfaces.IFrameDownloadCallBack;
import interfaces.ITouchCallBack;
import interfaces.ITouchObjCallBack;

import pritanor.UIController;

import tortevan.es2.R;

import tools.CVarContainer;
import tools.DownloadManager;
import tools.FileChecker;
import tools.GAnalyticsHelper;

public class FrameChooseLayout extends BillingV3Activity implements OnItemClickListener {
	/**
	 * At most one category dialog is held; each opening replaces the reference, and the code that
	 * closes it checks for null.
	 */
	private Dialog categoryDialog = null;
	private FramesCategoryAdapter adapter;
	private GridView framesCatGrid;
	private ListView framesCatList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.choose_sticker);
		
		Tracker t = GAnalyticsHelper.getInstance(this).getTracker();
		t.setScreenName(this.getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());
		
		ImageButton storBtn = (ImageButton)findViewById(R.id.store_btn);
		// In isolated mode the store button is hidden and never gets a listener.
		if(GoodsHelper.getInstance(this).isIsolated()){
			storBtn.setVisibility(View.GONE);
		} else {
			storBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent wwIntent = new Intent(FrameChooseLayout.this, StoreActivity.class);
					startActivityForResult(wwIntent, UIController.ACTIVITY_STORE);
				}
			});
		}
		
		adapter = new FramesCategoryAdapter(this, R.layout.goods_preview, 
				GoodsHelper.getInstance(this).getGoodsArray(), 
			new ITouchCallBack() {
				
				@Override
				public void onTouch(final int ID) {
					FrameChooseLayout.this.categoryDialog = new Dialog(FrameChooseLayout.this, android.R.style.Theme_Black_NoTitleBar);
					FrameChooseLayout.this.categoryDialog.setContentView(R.layout.choose_frame);
					FrameChooseLayout.this.categoryDialog.setOnCancelListener(new OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							FrameChooseLayout.this.adapter.restore();
						}
					});
					FrameChooseLayout.this.categoryDialog.setCancelable(true);
				    final GridView gw = (GridView)FrameChooseLayout.this.categoryDialog.findViewById(R.id.gridview);
				    final FrameLazyAdapter ada = new FrameLazyAdapter(FrameChooseLayout.this, ID);
				    gw.setAdapter(ada);
				    gw.setOnItemClickListener(FrameChooseLayout.this);
				    final ImageButton inDialogStoreBtn = (ImageButton)FrameChooseLayout.this.categoryDialog.findViewById(R.id.store_btn);
				    if(inDialogStoreBtn != null){
				    	// The in-dialog store button stays visible only while good 0 is not
				    	// purchased.
				    	if(GoodsHelper.getInstance(FrameChooseLayout.this).isPurchasedGood(0)){
				    		inDialogStoreBtn.setVisibility(View.INVISIBLE);
				    	} else {
				    		inDialogStoreBtn.setVisibility(View.VISIBLE);
				    	}
				    }
					inDialogStoreBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent wwIntent = new Intent(FrameChooseLayout.this, StoreActivity.class);
							startActivityForResult(wwIntent, UIController.ACTIVITY_STORE);
							adapter.clear();
							FrameChooseLayout.this.categoryDialog.dismiss();
						}
					});
					
					FrameChooseLayout.this.categoryDialog.show();
					adapter.clear();
				}
			},new ITouchObjCallBack() {
				
				@Override
				public void onTouch(CVarContainer obj) {
					// Both "type" and "frame" must be present to load a frame directly; if either
					// is missing (-1) the category dialog for type opens instead.
					final int type = obj.getInt("type", -1);
					final int frame = obj.getInt("frame", -1);
					if(type == -1 || frame == -1){
					
					FrameChooseLayout.this.categoryDialog = new Dialog(FrameChooseLayout.this, android.R.style.Theme_Black_NoTitleBar);
					FrameChooseLayout.this.categoryDialog.setContentView(R.layout.choose_frame);
					FrameChooseLayout.this.categoryDialog.setCancelable(true);
					FrameChooseLayout.this.categoryDialog.setOnCancelListener(new OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							FrameChooseLayout.this.adapter.restore();
						}
					});
				    final GridView gw = (GridView)FrameChooseLayout.this.categoryDialog.findViewById(R.id.gridview);
				    final FrameLazyAdapter ada = new FrameLazyAdapter(FrameChooseLayout.this, type);
				    gw.setAdapter(ada);
				    gw.setOnItemClickListener(FrameChooseLayout.this);
				    final ImageButton inDialogStoreBtn = (ImageButton)FrameChooseLayout.this.categoryDialog.findViewById(R.id.store_btn);
				    if(inDialogStoreBtn != null){
				    	if(GoodsHelper.getInstance(FrameChooseLayout.this).isPurchasedGood(0)){
				    		inDialogStoreBtn.setVisibility(View.INVISIBLE);
				    	} else {
				    		inDialogStoreBtn.setVisibility(View.VISIBLE);
				    	}
				    }
					inDialogStoreBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent wwIntent = new Intent(FrameChooseLayout.this, StoreActivity.class);
							startActivityForResult(wwIntent, UIController.ACTIVITY_STORE);
							adapter.clear();
							if(FrameChooseLayout.this.categoryDialog != null){
								FrameChooseLayout.this.categoryDialog.dismiss();
							}
						}
					});
					
					FrameChooseLayout.this.categoryDialog.show();
					adapter.clear();
					} else {
						processFrameLoading(type, frame);
					}
				}
			});
		
		// The layout may hold a list, a grid or both; whichever is present shares the same
		// adapter.
		framesCatList = (ListView)findViewById(R.id.list);
		if(framesCatList!=null){
			framesCatList.setAdapter(adapter);
		}
		
		framesCatGrid = (GridView)findViewById(R.id.grid);
		if(framesCatGrid!=null){
			framesCatGrid.setAdapter(adapter);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onDestroy(){
		if(FrameChooseLayout.this.categoryDialog != null){
			FrameChooseLayout.this.categoryDialog.dismiss();
			FrameChooseLayout.this.categoryDialog = null;
		}
		super.onDestroy();
	}
		
	@Override
	protected void onStart(){
    	// Reattaches to a download still running from an earlier start; when it finishes, the
    	// frame is returned to the caller the same way as a fresh download.
    	DownloadManager.getInstance(this).restoreDialog(this, new IFrameDownloadCallBack() {
    		@Override
    		public void onDownload(frameInfo inf) {
    				FileChecker.PushFile(inf);
    				Intent resultData = new Intent();
    				resultData.putExtra("frame_info", inf);
    				FrameChooseLayout.this.setResult(RESULT_OK, resultData);
    				FrameChooseLayout.this.finish();
    		}
    	});
    	super.onStart();
    }
	
	@Override
	protected void onStop() {
		// onStart shows a fresh dialog for a running download
		DownloadManager.getInstance(this).dismissDialog();
		super.onStop();
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The grid lists frames in reverse order: with 10 frames in the category, position 0
		// selects frame 9 and position 9 selects frame 0. The item id is passed on as the frame
		// type.
		int selected = FramesHelper.getInstance(this).getFramesCount((int)id) - position - 1;
		processFrameLoading((int) id, selected);
	}
	
	
	/**
	 * Does nothing when FramesHelper has no frame for this type and index.
	 */
	public void processFrameLoading(int type, int frame){
		frameInfo inf = FramesHelper.getInstance(this).getFrame(type, frame); 
		if(inf != null ){
			// Paid frame types map to goods numbered frameType + 1, so frameType 2 needs good 3
			// and builds the string name "goods_3_name_genitive" for the prompt.
			if(inf.ispaid 
					&& !GoodsHelper.getInstance(this).isPurchasedGood(inf.frameType+1)){
				String goodsname = "goods_"+String.valueOf(inf.frameType+1)+"_name_genitive";
				int framesTxtResName = getResources().getIdentifier(goodsname, "string", getPackageName());
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(getString(R.string.item_locked_txt))
				.setMessage(getString(R.string.q_locked_txt)+
						" "+getString(framesTxtResName)+" "+getString(R.string.q_locked_2_txt))
				.setPositiveButton(getString(R.string.buynow_txt), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(FrameChooseLayout.this.categoryDialog != null){
							FrameChooseLayout.this.categoryDialog.dismiss();
						}
						Intent wwIntent = new Intent(FrameChooseLayout.this, StoreActivity.class);
						startActivityForResult(wwIntent, UIController.ACTIVITY_STORE);
					}
				})
				.setNegativeButton(getString(R.string.later_txt), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				})
				.setCancelable(false)
				.show()
				.setCanceledOnTouchOutside(true);
			} else {
				// When CheckFile returns true the frame is downloaded first and returned from the
				// download callback; otherwise it is returned at once.
				if(FileChecker.CheckFile(inf)){
					if(FrameChooseLayout.this.categoryDialog != null){
						FrameChooseLayout.this.categoryDialog.dismiss();
					}
					adapter.restore();
					DownloadManager.getInstance(this).DownloadFrame(inf, new IFrameDownloadCallBack() {
	    				@Override
	    				public void onDownload(frameInfo inf) {
	    					FileChecker.PushFile(inf);
	    					adapter.notifyDataSetChanged();
	    					Intent resultData = new Intent();
	    					resultData.putExtra("frame_info", inf);
	    					FrameChooseLayout.this.setResult(RESULT_OK, resultData);
	    					FrameChooseLayout.this.finish();
	    				}
	    			});
				} else {
					if(FrameChooseLayout.this.categoryDialog != null){
						FrameChooseLayout.this.categoryDialog.dismiss();
					}
					Intent resultData = new Intent();
					resultData.putExtra("frame_info", inf);
					FrameChooseLayout.this.setResult(RESULT_OK, resultData);
					FrameChooseLayout.this.finish();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The category adapter is restored after any returning activity; owned goods are
		// re-checked only for the store request.
		adapter.restore();
		switch(requestCode){
		case UIController.ACTIVITY_STORE:
			updateOwned();
		break;
		}
	}

	@Override
	protected boolean updateOwned() {
		Core.getInstance().HideAds(true);
		adapter.notifyDataSetChanged();
		ImageButton storeBtn = (ImageButton)findViewById(R.id.store_btn);
		if(storeBtn != null){
	    	if(GoodsHelper.getInstance(this).isPurchasedStickers()){
	    		storeBtn.setVisibility(View.INVISIBLE);
	    	} else {
	    		storeBtn.setVisibility(View.VISIBLE);
	    	}
	    }
		return false;
	}

	@Override
	protected void setBillingSupported(boolean supp) {
	}
}
