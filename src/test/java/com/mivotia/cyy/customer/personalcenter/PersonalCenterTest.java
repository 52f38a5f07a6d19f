package com.mivotia.cyy.customer.personalcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.mivotia.cyy.customer.AppTest;
import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.car.CarList;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.main.Main;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The personal center from Main's tile: profile, rows, avatar popup and upload. */
public class PersonalCenterTest extends AppTest {

    private static PersonalCenter center() {
        login();
        Main main = start(Main.class);
        click(main, R.id.rl_gerenzhongxin_mainnew);
        PersonalCenter pc = follow(main);
        waitFor("profile", () -> tv(pc, R.id.tv_name_pcenter).length() > 0);
        return pc;
    }

    private static Bitmap avatar(PersonalCenter pc) {
        return ((BitmapDrawable) ((ImageView) pc.findViewById(R.id.civ_touxiang_pcenter)).getDrawable()).getBitmap();
    }

    private static boolean popupShown(PersonalCenter pc) {
        return pc.findViewById(R.id.btn_take_photo_uploadimg) != null;
    }

    /** Opens the popup, picks a source and gives its answer; waits for the upload and the new avatar. */
    private static void upload(PersonalCenter pc, int button, String action, Intent answer, int size) {
        ShadowToast.reset();
        int version = storedVersion();
        click(pc, R.id.civ_touxiang_pcenter);
        click(pc, button);
        IntentForResult asked = shadowOf(pc).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        shadowOf(pc).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        waitToast(pc.getString(R.string.uploadheadiconsuc));
        assertFalse(popupShown(pc));
        waitFor("avatar " + size, () -> avatar(pc).getWidth() == size);
        // the screen then stores the refreshed profile, whose version the next upload sends
        waitFor("profile stored", () -> storedVersion() > version);
    }

    private static int storedVersion() {
        try {
            return new JSONObject(PublicComm.getUserInfo()).getInt("version");
        } catch (JSONException e) {
            return -1;
        }
    }

    private static Bitmap picture(int size, int color) {
        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        return bm;
    }

    @Test
    public void profileRowsPopupAndAvatarFromCameraAndGallery() throws Exception {
        PersonalCenter pc = center();
        assertEquals("张三", tv(pc, R.id.tv_name_pcenter).getText().toString());
        waitFor("headsample", () -> avatar(pc).getWidth() == 64);
        int[] rows = {R.id.tv_account_pcenter, R.id.tv_setting_pcenter, R.id.tv_car_pcenter};
        Class<?>[] screens = {Account.class, Setting.class, CarList.class};
        for (int i = 0; i < rows.length; i++) {
            click(pc, rows[i]);
            assertEquals(screens[i].getName(), shadowOf(pc).getNextStartedActivity().getComponent().getClassName());
        }

        click(pc, R.id.civ_touxiang_pcenter);
        assertTrue(popupShown(pc));
        pc.onBackPressed();
        assertFalse(popupShown(pc));
        assertFalse(pc.isFinishing());
        click(pc, R.id.civ_touxiang_pcenter);
        click(pc, R.id.btn_cancel_uploadimg);
        assertFalse(popupShown(pc));

        upload(pc, R.id.btn_take_photo_uploadimg, MediaStore.ACTION_IMAGE_CAPTURE, new Intent().putExtra("data", picture(40, Color.RED)), 40);

        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            picture(50, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        upload(pc, R.id.btn_pick_photo_uploadimg, Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(f)), 50);

        // a new visit with no cached icon downloads domain + icon; back leaves when no popup is open
        PublicComm.deleteHeadIcon();
        PersonalCenter again = center();
        waitFor("downloaded avatar", () -> avatar(again).getWidth() == 50);
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }
}
