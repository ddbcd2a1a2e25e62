/*
 * Loads bitmaps from the app's bundled assets into image views through one shared instance. That
 * instance keeps whatever Context was last passed to getInstance(Context) or setContext, and the
 * no-argument getInstance returns null until some Context has been set. loadImage reaches the
 * asset manager through that Context. PhotosQueue keeps a stack of view-and-path work items that
 * can be purged per view.
 */
package tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Stack;

public class AssetLoader {
    private Context contex;

    /**
     * The holder class is initialised on first use, so the JVM creates the instance lazily and
     * exactly once.
     */
    private static class SingletonHolder {
        private static final AssetLoader instance = new AssetLoader();
    }

    private AssetLoader(){

    }

    public static AssetLoader getInstance(Context cont){
        SingletonHolder.instance.setContext(cont);
        return SingletonHolder.instance;
    }

    public static AssetLoader getInstance(){
        return SingletonHolder.instance.contex != null ? SingletonHolder.instance : null;
    }

    public void setContext(Context cont) {
        contex = cont;
    }

    public class LoadingWork{
        public ImageView iv = null;
        String path;
        int minSize = -1;
    }

    class PhotosQueue {
        private Stack<LoadingWork> photosToLoad;

        public PhotosQueue()
        {
            photosToLoad = new Stack<LoadingWork>();
        }

        /**
         * Removes every queued item bound to this view, compared by reference, through the
         * iterator so the stack is not changed mid-loop.
         */
        public void Clean(ImageView image){
            Iterator<LoadingWork> i = photosToLoad.iterator();
            while (i.hasNext()) {
                ImageView pi = i.next().iv;
                if (pi == image)
                    i.remove();
            }
        }
    }

    PhotosQueue photosQueue = new PhotosQueue();

    /**
     * Decodes the asset at full size on the calling thread. A missing asset clears the view.
     */
    public void loadImage(ImageView iv, String path){
        AssetManager assets = contex.getAssets();
        Bitmap bitmap = null;
        InputStream istr;
        try {
            istr = assets.open(path);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            iv.setImageBitmap(null);
            return;
        }

        iv.setImageBitmap(bitmap);
    }

    public void loadImage(ImageView iv, String path, int minSize){

    }
}
