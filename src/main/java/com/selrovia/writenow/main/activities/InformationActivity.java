package com.selrovia.writenow.main.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.LicenseManager;
import com.selrovia.writenow.datamanagement.TimeManager;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.userinterface.components.HeaderBar;
import com.selrovia.writenow.userinterface.components.NoteButtonBar;
import com.selrovia.writenow.userinterface.components.ThemeManager;
import com.selrovia.writenow.userinterface.components.TitleHeader;

import java.util.Calendar;

public class InformationActivity extends Activity {

    /**
     * These view fields are only assigned and used inside onCreate; no other method reads them.
     */
    private ScrollView scrollView;

    private TitleHeader title;
    private HeaderBar header;
    private NoteButtonBar buttonBar;

    private ImageView logo;

    private Button contactUs;
    private Button rate;
    private Button tutorial;

    private TextView aboutTitle;
    private TextView about;

    private TextView tipsTitle;
    private TextView tips;

    private TextView liabilityTitle;
    private TextView liability;

    private TextView creditsTitle;
    private TextView credits;

    private TextView licensingTitle;
    private TextView licensing;

    private TextView copyright;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ThemeManager.setTheme(ThemeManager.DEFAULT_THEME);
        setContentView(R.layout.information_activity);

        scrollView = (ScrollView) findViewById(R.id.information_scroll);
        scrollView.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);

        title = (TitleHeader) findViewById(R.id.information_title);
        title.lock();
        title.setText("About & Information");

        header = (HeaderBar) findViewById(R.id.information_header_bar);
        header.setTitle("www.samplestudio.example");
        // Tapping the header opens the site it names in a browser, through an ACTION_VIEW intent.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.samplestudio.example")));
            }
        });

        buttonBar = (NoteButtonBar) findViewById(R.id.information_button_bar);
        buttonBar.enableTopDivider();
        buttonBar.setPositiveButton("Done", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        logo = (ImageView) findViewById(R.id.information_selrovia_logo);
        logo.setImageResource(R.drawable.about_logo);
        // The logo opens the app's web page the same way.
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.samplestudio.example/apps/write_now.php")));
            }
        });

        tutorial = (Button) findViewById(R.id.information_tutorial);
        SharedFunctions.buildButton(tutorial);
        tutorial.setText("Tutorial and Help");
        tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tutorial and contact screens are started by explicit class from the
                // application context.
                startActivity(new Intent(getApplicationContext(), TutorialActivity.class));
            }
        });

        contactUs = (Button) findViewById(R.id.information_contact_us);
        SharedFunctions.buildButton(contactUs);
        contactUs.setText("Send Feedback & Contact Us");
        contactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), ContactUsActivity.class));
            }
        });

        rate = (Button) findViewById(R.id.information_rate);
        SharedFunctions.buildButton(rate);
        rate.setText("Rate Write Now");
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A market: URI needs a store app that handles it; without one the tap does
                // nothing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.selrovia.writenow")));
                } catch (ActivityNotFoundException e) {
                    // No store app installed.
                }
            }
        });

        // Each section pairs a title, built at size 22 and underlined, with a body text built at
        // size 20.
        aboutTitle = (TextView) findViewById(R.id.information_about_title);
        SharedFunctions.buildTextView(aboutTitle, 22);
        aboutTitle.setText(SharedFunctions.underline("About Write Now"));

        about = (TextView) findViewById(R.id.information_about);
        SharedFunctions.buildTextView(about, 20);
        about.setText("Write Now is a notepad app that allows users to easily take notes " +
                "anytime, anywhere. Through the NowPad, users can open notes without having " +
                "to leave their current application or work.");

        tipsTitle = (TextView) findViewById(R.id.information_tips_title);
        SharedFunctions.buildTextView(tipsTitle, 22);
        tipsTitle.setText(SharedFunctions.underline("User Tips"));

        tips = (TextView) findViewById(R.id.information_tips);
        SharedFunctions.buildTextView(tips, 20);
        tips.setText("- Based on performance tests, we recommend using the BACK button " +
                "instead of the HOME button to leave the application.\n" +
                "- You can shake the device to clear a note.");

        liabilityTitle = (TextView) findViewById(R.id.information_liability_title);
        SharedFunctions.buildTextView(liabilityTitle, 22);
        liabilityTitle.setText(SharedFunctions.underline("Liability Notice"));

        liability = (TextView) findViewById(R.id.information_liability);
        SharedFunctions.buildTextView(liability, 20);
        liability.setText("Sample Studio is not responsible for any lost data, content, or " +
                "information. We do not recommend users to save personal or sensitive information, " +
                "such as credit card number. Notes that contain external files (ie. Voice notes " +
                "contain MP3 sound files) store their external files on the SD card. These files " +
                "are not password protected, even if the note itself is.");

        creditsTitle = (TextView) findViewById(R.id.information_credits_title);
        SharedFunctions.buildTextView(creditsTitle, 22);
        creditsTitle.setText(SharedFunctions.underline("Credits"));

        credits = (TextView) findViewById(R.id.information_credits);
        SharedFunctions.buildTextView(credits, 20);
        credits.setText("Software Engineering: Alex P.\nGraphic Design: Jordan K.");

        licensingTitle = (TextView) findViewById(R.id.information_licensing_title);
        SharedFunctions.buildTextView(licensingTitle, 22);
        licensingTitle.setText(SharedFunctions.underline("Licensing"));

        licensing = (TextView) findViewById(R.id.information_licensing);
        SharedFunctions.buildTextView(licensing, 20);

        // The licensing section appears only when LicenseManager.LICENSE_CONDITION is 2. It then
        // shows the expiry date and whether LicenseManager.verify() passes at the moment the
        // screen opens. In every other case both its title and its text are hidden.
        if (LicenseManager.LICENSE_CONDITION == 2) {
            String validString = "This copy of Write Now is set to expire on " + LicenseManager.getLicenseExpireDate() + "." +
                    " Once expired, this application will no longer be able to create new notes or activate the NowPad/Hotspot." +
                    "\nLicense status: " + (LicenseManager.verify() ? "Valid" : "Expired");
            licensing.setText(validString);
        }
        else {
            licensingTitle.setVisibility(View.GONE);
            licensing.setVisibility(View.GONE);
        }

        copyright = (TextView) findViewById(R.id.information_copyright);
        SharedFunctions.buildTextView(copyright, 20);
        copyright.setGravity(Gravity.CENTER_HORIZONTAL);
        copyright.setText("(C) Copyright Sample Studio " + getCopyrightDate());
    }

    /**
     * Builds the year text from TimeManager's current calendar. It gives the fixed first year
     * alone when the current year equals it, and otherwise that year, a hyphen and the current
     * year. The test compares strings, so a current year earlier than the fixed one would still
     * give a range.
     */
    private String getCopyrightDate() {
        String year = "" + TimeManager.getCurrentCalendar().get(Calendar.YEAR);

        if (!year.equalsIgnoreCase("2012"))
            return "2012-" + year;
        else
            return "2012";
    }

}
