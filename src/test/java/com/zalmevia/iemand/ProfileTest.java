/*
 * Fills in the edit-profile screen and supplies a photo and a PDF through simulated picker
 * results. It then saves and checks the result in two places: the server's stored profile and a
 * fresh instance of the screen. The photo's odd 3 x 2 size lets the final check tell the uploaded
 * image apart from any other drawable.
 */
package com.zalmevia.iemand;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmevia.iemand.model.User;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends ServerTest {

    @Test
    public void savedProfilePhotoAndVogShowAfterReopening() throws Exception {
        String token = signInNew(false);
        long id = me().getId();
        Activity edit = open(EditProfileActivity.class);
        // The loaded profile is awaited first, by waiting for the progress bar to be hidden,
        // before the fields are edited.
        waitFor(() -> edit.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        ((EditText) edit.findViewById(R.id.etCity)).setText("Utrecht");
        ((EditText) edit.findViewById(R.id.etHouseNumberAddiction)).setText("bis");

        // A 3 x 2 photo picked from a file.
        File photo = new File(edit.getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            // The bitmap is 3 x 2, so the width of 3 checked at the end identifies this photo.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        edit.findViewById(R.id.llUploadPhoto).performClick();
        // next(edit) gives the intent that the click started, and the result returns the photo's
        // file URI as if a picker had chosen it.
        shadowOf(edit).receiveResult(next(edit), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // A VOG scan picked with the file picker.
        File vog = new File(edit.getCacheDir(), "vog.pdf");
        // Only a PDF header is written, which is enough for the screen to accept the file and show
        // its name.
        Files.write(vog.toPath(), "%PDF-1.4".getBytes("UTF-8"));
        edit.findViewById(R.id.llUploadFile).performClick();
        // This picker hands back a file path in the result_file_path extra rather than a URI.
        shadowOf(edit).receiveResult(next(edit), Activity.RESULT_OK, new Intent().putExtra("result_file_path", vog.getPath()));
        assertEquals("vog.pdf", ((TextView) edit.findViewById(R.id.tvVogFile)).getText().toString());

        // Once every request of the save succeeded, the app holds what the server stored.
        edit.findViewById(R.id.btnSave).performClick();
        // The save sends more than one request, so the test polls the stored user until both the
        // city and the photo URL for this id have arrived.
        waitFor(() -> "Utrecht".equals(me().getAddress_city()) && User.generatePhotoUrl(id).equals(me().getPhoto()));
        JSONObject profile = api("GET", "account/profile", token).getJSONObject("profile");
        assertEquals("Utrecht", profile.getString("city"));
        assertEquals("bis", profile.getString("addressNumberAddition"));
        // The vog flag on the server becomes true once the file upload has been accepted.
        assertTrue(profile.getBoolean("vog"));

        // The old screen is finished so that the new instance fills its fields from stored data.
        edit.finish();
        Activity reopened = open(EditProfileActivity.class);
        assertEquals("Utrecht", ((EditText) reopened.findViewById(R.id.etCity)).getText().toString());
        assertEquals("bis", ((EditText) reopened.findViewById(R.id.etHouseNumberAddiction)).getText().toString());
        // With the VOG on file, there is nothing more to upload.
        assertEquals(View.GONE, reopened.findViewById(R.id.llUploadFile).getVisibility());
        ImageView ivPhotoPreview = reopened.findViewById(R.id.ivPhotoPreview);
        waitFor(() -> {
            // The image loads on the main looper, so each poll moves the clock on by 100 ms before
            // it reads the drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Drawable drawable = ivPhotoPreview.getDrawable();
            // A width of 3 separates the uploaded photo from any placeholder drawable.
            return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 3;
        });
    }
}
