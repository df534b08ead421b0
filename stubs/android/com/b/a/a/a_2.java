// Stand-in for the entry point of the obfuscated RxJava image picker that AddVehiclesActivity calls as
// com.b.a.a.a_2.a(activity).a(cropOptions) then .d() (camera) or .c() (gallery) (best reading:
// RxPaparazzo.single(activity).crop(options).usingCamera()/usingGallery()). It really opens the camera
// (MediaStore.ACTION_IMAGE_CAPTURE; no EXTRA_OUTPUT, which would need a FileProvider, so the camera
// answers with its picture as the "data" Bitmap extra or as a Uri) or the gallery (ACTION_GET_CONTENT,
// image/*) from a headless support Fragment added to the activity, on the main thread whatever
// scheduler the caller subscribes on. On RESULT_OK it emits f(RESULT_OK, activity, b(file)) with the
// picture copied into a file in the cache folder (no crop is done), on any other result
// f(resultCode, activity, null), then completes; a missing or unreadable picture is an error.
package com.b.a.a;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import com.b.a.a.a.b;
import com.b.a.a.a.d;
import com.b.a.a.a.f;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class a_2 {
    public static <T extends FragmentActivity> Builder<T> a(T activity) { return new Builder<>(activity); }

    public static class Builder<T extends FragmentActivity> {
        private final T activity;

        Builder(T activity) { this.activity = activity; }

        // The crop options are not kept: no crop is done.
        public Builder<T> a(d options) { return this; }

        public Observable<f<T, b>> d() { return pick(true); }

        public Observable<f<T, b>> c() { return pick(false); }

        private Observable<f<T, b>> pick(final boolean camera) {
            return Observable.<f<T, b>>create(emitter -> {
                PickerFragment fragment = new PickerFragment();
                fragment.camera = camera;
                fragment.answer = (resultCode, file, error) -> {
                    if (error != null) {
                        emitter.onError(error);
                        return;
                    }
                    emitter.onNext(new f<T, b>(resultCode, activity, file == null ? null : new b(file)));
                    emitter.onComplete();
                };
                activity.getSupportFragmentManager().beginTransaction().add(fragment, "image-picker").commitNowAllowingStateLoss();
            }).subscribeOn(AndroidSchedulers.mainThread());
        }
    }

    interface Answer {
        void done(int resultCode, File file, Exception error);
    }

    /** The headless fragment that starts the camera or gallery and receives its result. */
    public static class PickerFragment extends Fragment {
        boolean camera;
        Answer answer;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (answer == null) {
                // Recreated without a subscriber (e.g. after a restart): nobody waits for a picture.
                requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            startActivityForResult(camera ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (answer == null) return;
            if (resultCode != Activity.RESULT_OK) {
                answer.done(resultCode, null, null);
                return;
            }
            File output = new File(requireContext().getCacheDir(), "picked-" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(output)) {
                Uri uri = data == null ? null : data.getData();
                Object bitmap = data == null || data.getExtras() == null ? null : data.getExtras().get("data");
                if (uri != null) {
                    try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
                        if (in == null) throw new IOException("cannot read " + uri);
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    }
                } else if (bitmap instanceof Bitmap) {
                    ((Bitmap) bitmap).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            } catch (IOException e) {
                answer.done(resultCode, null, e);
                return;
            }
            if (output.length() == 0) answer.done(resultCode, null, new IOException("no picture was returned"));
            else answer.done(resultCode, output, null);
        }
    }
}
