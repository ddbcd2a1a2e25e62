/*
 * Picks start-screen background images at random from four drawables, never the same one twice in
 * a row. One shared instance keeps the last Context, the image list, the last index used and the
 * display's longer side, and setContext must run first to fill them. getNewBitmap hands the chosen
 * resource and that size to a ResourceLoaderThread, while getNewBitmapSync decodes it at once on
 * the caller's thread and passes it to the callback.
 */
package tortevan.es.hd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ProgressBar;

import interfaces.IEffectCallBack;

import java.util.ArrayList;
import java.util.Random;

import tools.ResourceLoaderThread;

public class StartScreenHelper{
    private Context contex;
    private ArrayList<Integer> backgroungs = new ArrayList<Integer>();
    /**
     * Starts at 0, so a first draw of 0 becomes 1.
     */
    private int lastIndex;

    private static class SingletonHolder {
        private static final StartScreenHelper instance = new StartScreenHelper();
    }

    private StartScreenHelper(){}

    public static StartScreenHelper getInstance(Context cont){
        SingletonHolder.instance.setContext(cont);
        return SingletonHolder.instance;
    }

    /**
     * Longer side of the screen in pixels, so 1080x1920 gives 1920; the same value serves portrait
     * and landscape.
     */
    private int dispDimen;
    /**
     * The same image is never drawn twice in a row: a repeat moves to the next index and wraps to
     * 0. With four images and lastIndex 3, a draw of 3 becomes 4 and then 0. Requires setContext to
     * have filled the list, or nextInt(0) throws.
     */
    public void getNewBitmap(ProgressBar progress, IEffectCallBack callback){
        Random rand = new Random();
        int index = rand.nextInt(backgroungs.size());
        if(lastIndex == index)
            index++;
        if(index >= backgroungs.size())
            index = 0;
        int newRes = backgroungs.get(index);
        ResourceLoaderThread loader = new ResourceLoaderThread(contex, progress, newRes, dispDimen, callback);
        loader.execute("");
        lastIndex = index;
    }

    /**
     * Same choice as getNewBitmap, but decodes at full size without the loader, and progress is
     * not used.
     */
    public void getNewBitmapSync(ProgressBar progress, IEffectCallBack callback){
        Random rand = new Random();
        int index = rand.nextInt(backgroungs.size());
        if(lastIndex == index)
            index++;
        if(index >= backgroungs.size())
            index = 0;
        int newRes = backgroungs.get(index);
        Bitmap bmp = BitmapFactory.decodeResource(contex.getResources(), newRes);
        callback.onApply(bmp);
        lastIndex = index;
    }

    public void setContext(Context cont){
        contex = cont;
        // The list and size are set only on the first call; later calls only swap the Context and
        // keep the measured size.
        if(backgroungs.size() == 0){
            backgroungs.add(R.drawable.ssb0);
            backgroungs.add(R.drawable.ssb1);
            backgroungs.add(R.drawable.ssb2);
            backgroungs.add(R.drawable.ssb3);
            WindowManager wm = (WindowManager) contex.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // API 13 added Display.getSize; older releases fall back to getWidth and getHeight.
            if(Build.VERSION.SDK_INT >= 13) {
                Point size = new Point();
                display.getSize(size);
                dispDimen = Math.max(size.x, size.y);
            }
            else{
                dispDimen = Math.max(display.getWidth(), display.getHeight());
            }
        }
    }
}
