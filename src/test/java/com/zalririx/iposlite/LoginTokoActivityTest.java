package com.zalririx.iposlite;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTokoActivityTest {

    @Test
    public void launcherOpensStoreLoginAndAnEmptyEmailIsRefusedOnItsField() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        android.content.Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginTokoActivity.class.getName(), launch.getComponent().getClassName());

        LoginTokoActivity activity = Robolectric.buildActivity(LoginTokoActivity.class, launch).setup().get();
        ((EditText) activity.findViewById(R.id.inputPassword)).setText("rahasia");
        ((Button) activity.findViewById(R.id.tombolLogin)).performClick();

        EditText email = activity.findViewById(R.id.inputEmail);
        assertEquals("Email Tidak Boleh Kosong!", String.valueOf(email.getError()));
        assertNull(((EditText) activity.findViewById(R.id.inputPassword)).getError());
        // nothing was sent: the loading overlay that a request shows stays hidden, no next screen opened
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.loadingAnimation).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
