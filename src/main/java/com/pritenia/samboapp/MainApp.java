/*
 * Sets up crash reporting with ACRA when the application process starts. Reports are sent silently
 * as POSTed forms holding the app version code, the Android version, the stack trace and the phone
 * model. The report URL is replaced at startup with one built from Config's server address.
 */
package com.pritenia.samboapp;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

import utiles.Config;

@ReportsCrashes(
        formKey = "",
        formUri = "http:///sambows/reports.php",
        customReportContent = {ReportField.APP_VERSION_CODE, ReportField.ANDROID_VERSION, ReportField.STACK_TRACE, ReportField.PHONE_MODEL},
        httpMethod = HttpSender.Method.POST,
        reportType = HttpSender.Type.FORM,
        mode = ReportingInteractionMode.SILENT)
public class MainApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // init must come first, because getConfig only returns the configuration that init has
        // read from the annotation.
        ACRA.init(this);
        // The annotation's formUri names no host: reports go to the webservice's server.
        ACRA.getConfig().setFormUri(new Config().cfg_url + "reports.php");
    }

}
