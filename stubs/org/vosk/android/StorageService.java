// Stand-in for vosk-android (org.vosk.android): unpacks a model folder from the assets.
package org.vosk.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.vosk.Model;

public class StorageService {
    public interface OnModelUnpackedListener {
        void onComplete(Model model);
    }

    public interface OnErrorListener {
        void onError(IOException e);
    }

    /** Copies assets folder sourcePath to targetPath under the app's files dir on a background thread, then reports on the main thread. */
    public static void unpack(Context context, String sourcePath, String targetPath,
            OnModelUnpackedListener onUnpacked, OnErrorListener onError) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                File dir = context.getExternalFilesDir(null);
                // Falls back to internal storage, where vosk-android throws an IOException
                // instead.
                File out = new File(dir != null ? dir : context.getFilesDir(), targetPath);
                // Always copies; vosk-android skips this when the stored uuid file matches the
                // asset's, and otherwise empties the folder first.
                copy(context.getAssets(), sourcePath, out);
                Model model = new Model(out.getAbsolutePath());
                main.post(() -> onUnpacked.onComplete(model));
            } catch (IOException e) {
                if (onError != null) main.post(() -> onError.onError(e));
            }
        }).start();
    }

    private static void copy(AssetManager assets, String path, File out) throws IOException {
        String[] names = assets.list(path);
        if (names != null && names.length > 0) {
            out.mkdirs();
            for (String name : names) copy(assets, path + "/" + name, new File(out, name));
            return;
        }
        try (InputStream in = assets.open(path); OutputStream os = new FileOutputStream(out)) {
            in.transferTo(os);
        }
    }
}
