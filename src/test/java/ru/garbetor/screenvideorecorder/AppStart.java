package ru.garbetor.screenvideorecorder;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.providers.media.MediaStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command, mvn -q test -Dtest=AppStart: Robolectric plays the phone. It registers the
 * media-store stand-in, launches BasicActivity (Robolectric makes the Application from the
 * manifest) and prints what the main window shows. It asserts nothing; its name keeps it out of
 * the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        BasicActivity activity = Robolectric.buildActivity(BasicActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        System.out.println("Title: " + activity.getTitle());
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle()
                    + (menu.getItem(i).isCheckable() ? " [" + (menu.getItem(i).isChecked() ? "x" : " ") + "]" : ""));
        }
        printTexts(activity.findViewById(R.id.nav_host_fragment));
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("Text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
