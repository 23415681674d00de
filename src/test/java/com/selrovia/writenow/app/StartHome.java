/*
 * The README's start command: starts the program under Robolectric as Android would (the
 * Application from the manifest, then the launcher activity), lets its background work settle and
 * prints what the home screen shows: the title bar and the rows of the list.
 * Run: mvn -B -ntp test -Dtest=StartHome -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.selrovia.writenow.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.titlebar.TitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartHome {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (launch == null)
            throw new AssertionError("the manifest names no launcher activity");
        android.app.Activity home = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup().get();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Screen: " + home.getClass().getName());
        TitleBar titleBar = home.findViewById(R.id.home_titlebar);
        System.out.println("Title bar: " + titleBar.getTitle());
        RecyclerView list = home.findViewById(R.id.home_grid);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        System.out.println("List (" + list.getAdapter().getItemCount() + " rows):");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.home_row_title)).getText());
        }
    }
}
