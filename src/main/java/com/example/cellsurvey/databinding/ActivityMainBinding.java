/*
 * Holds typed references to the main screen's views: an osmdroid MapView, the control buttons, the
 * logo, two container views and the status text views, all under a RelativeLayout root. inflate
 * builds the activity_main layout and hands it to bind. bind looks up all 29 views by id before
 * constructing the object, so a finished binding never has a null field. Callers that already own
 * the view tree can call bind directly. A missing view aborts construction with an exception
 * naming that id.
 */
package com.example.cellsurvey.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.cellsurvey.R;

import org.osmdroid.views.MapView;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Root of the inflated layout, exposed only through getRoot. bind casts its argument to
     * RelativeLayout, so it is never another type.
     */
    private final RelativeLayout rootView;

    public final Button btnCase;

    /**
     * The only control typed as ImageButton rather than Button. Button descends from TextView and
     * ImageButton from ImageView, so if the layout declared this view as a plain Button, the
     * assignment in bind would fail with ClassCastException.
     */
    public final ImageButton btnCenterMe;

    public final Button btnClear;

    public final Button btnCollapse;

    public final Button btnExit;

    public final Button btnExport;

    public final Button btnFollow;

    public final Button btnFreq;

    public final Button btnLock;

    public final Button btnPdf;

    public final Button btnSave;

    public final Button btnSearch;

    public final Button btnSettings;

    public final Button btnStart;

    public final Button btnStop;

    public final Button btnSummary;

    public final Button btnTower;

    public final Button btnUpload;

    public final Button btnWeb;

    public final ImageView imgLogo;

    /**
     * Typed as osmdroid's MapView, so the layout's map entry must be that class or a subclass for
     * bind to succeed.
     */
    public final MapView map;

    public final LinearLayout panelBody;

    public final ScrollView scrollBody;

    public final TextView txtCount;

    public final TextView txtCurrent;

    public final TextView txtLock;

    public final TextView txtOrgName;

    public final TextView txtOrgSubtitle;

    public final TextView txtStatus;

    /**
     * Receives views that bind has already checked for null. Because the constructor is private,
     * an instance can only come from bind or inflate.
     */
    private ActivityMainBinding(RelativeLayout rootView, Button btnCase, ImageButton btnCenterMe,
            Button btnClear, Button btnCollapse, Button btnExit, Button btnExport, Button btnFollow,
            Button btnFreq, Button btnLock, Button btnPdf, Button btnSave, Button btnSearch,
            Button btnSettings, Button btnStart, Button btnStop, Button btnSummary, Button btnTower,
            Button btnUpload, Button btnWeb, ImageView imgLogo, MapView map, LinearLayout panelBody,
            ScrollView scrollBody, TextView txtCount, TextView txtCurrent, TextView txtLock,
            TextView txtOrgName, TextView txtOrgSubtitle, TextView txtStatus) {
        this.rootView = rootView;
        this.btnCase = btnCase;
        this.btnCenterMe = btnCenterMe;
        this.btnClear = btnClear;
        this.btnCollapse = btnCollapse;
        this.btnExit = btnExit;
        this.btnExport = btnExport;
        this.btnFollow = btnFollow;
        this.btnFreq = btnFreq;
        this.btnLock = btnLock;
        this.btnPdf = btnPdf;
        this.btnSave = btnSave;
        this.btnSearch = btnSearch;
        this.btnSettings = btnSettings;
        this.btnStart = btnStart;
        this.btnStop = btnStop;
        this.btnSummary = btnSummary;
        this.btnTower = btnTower;
        this.btnUpload = btnUpload;
        this.btnWeb = btnWeb;
        this.imgLogo = imgLogo;
        this.map = map;
        this.panelBody = panelBody;
        this.scrollBody = scrollBody;
        this.txtCount = txtCount;
        this.txtCurrent = txtCurrent;
        this.txtLock = txtLock;
        this.txtOrgName = txtOrgName;
        this.txtOrgSubtitle = txtOrgSubtitle;
        this.txtStatus = txtStatus;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // No-parent form: the layout's root is inflated standalone and the caller decides where to
        // add it.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false here, so inflate returns the layout's own root, not the
        // parent. Attaching is done by hand below only when requested, and in that case parent
        // must be non-null.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The root, not the parent, must be passed on, because bind casts its argument to
        // RelativeLayout.
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // Holds the id of the view currently being looked up; after a break it names the first
        // view that was absent.
        int id;
        // Labeled block used as an early exit: each null lookup jumps past the constructor call to
        // the throw below. Lookups run in alphabetical order of id name, so if both btnCase and
        // txtStatus were absent, the message would name btnCase.
        missingId: {
            id = R.id.btnCase;
            Button btnCase = ViewBindings.findChildViewById(rootView, id);
            if (btnCase == null) {
                break missingId;
            }

            id = R.id.btnCenterMe;
            ImageButton btnCenterMe = ViewBindings.findChildViewById(rootView, id);
            if (btnCenterMe == null) {
                break missingId;
            }

            id = R.id.btnClear;
            Button btnClear = ViewBindings.findChildViewById(rootView, id);
            if (btnClear == null) {
                break missingId;
            }

            id = R.id.btnCollapse;
            Button btnCollapse = ViewBindings.findChildViewById(rootView, id);
            if (btnCollapse == null) {
                break missingId;
            }

            id = R.id.btnExit;
            Button btnExit = ViewBindings.findChildViewById(rootView, id);
            if (btnExit == null) {
                break missingId;
            }

            id = R.id.btnExport;
            Button btnExport = ViewBindings.findChildViewById(rootView, id);
            if (btnExport == null) {
                break missingId;
            }

            id = R.id.btnFollow;
            Button btnFollow = ViewBindings.findChildViewById(rootView, id);
            if (btnFollow == null) {
                break missingId;
            }

            id = R.id.btnFreq;
            Button btnFreq = ViewBindings.findChildViewById(rootView, id);
            if (btnFreq == null) {
                break missingId;
            }

            id = R.id.btnLock;
            Button btnLock = ViewBindings.findChildViewById(rootView, id);
            if (btnLock == null) {
                break missingId;
            }

            id = R.id.btnPdf;
            Button btnPdf = ViewBindings.findChildViewById(rootView, id);
            if (btnPdf == null) {
                break missingId;
            }

            id = R.id.btnSave;
            Button btnSave = ViewBindings.findChildViewById(rootView, id);
            if (btnSave == null) {
                break missingId;
            }

            id = R.id.btnSearch;
            Button btnSearch = ViewBindings.findChildViewById(rootView, id);
            if (btnSearch == null) {
                break missingId;
            }

            id = R.id.btnSettings;
            Button btnSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnSettings == null) {
                break missingId;
            }

            id = R.id.btnStart;
            Button btnStart = ViewBindings.findChildViewById(rootView, id);
            if (btnStart == null) {
                break missingId;
            }

            id = R.id.btnStop;
            Button btnStop = ViewBindings.findChildViewById(rootView, id);
            if (btnStop == null) {
                break missingId;
            }

            id = R.id.btnSummary;
            Button btnSummary = ViewBindings.findChildViewById(rootView, id);
            if (btnSummary == null) {
                break missingId;
            }

            id = R.id.btnTower;
            Button btnTower = ViewBindings.findChildViewById(rootView, id);
            if (btnTower == null) {
                break missingId;
            }

            id = R.id.btnUpload;
            Button btnUpload = ViewBindings.findChildViewById(rootView, id);
            if (btnUpload == null) {
                break missingId;
            }

            id = R.id.btnWeb;
            Button btnWeb = ViewBindings.findChildViewById(rootView, id);
            if (btnWeb == null) {
                break missingId;
            }

            id = R.id.imgLogo;
            ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
            if (imgLogo == null) {
                break missingId;
            }

            id = R.id.map;
            // The map widget is found like any other child; only its presence is checked here, not
            // its configuration.
            MapView map = ViewBindings.findChildViewById(rootView, id);
            if (map == null) {
                break missingId;
            }

            // Container views are required just like the controls, so removing either from the
            // layout makes every bind fail.
            id = R.id.panelBody;
            LinearLayout panelBody = ViewBindings.findChildViewById(rootView, id);
            if (panelBody == null) {
                break missingId;
            }

            id = R.id.scrollBody;
            ScrollView scrollBody = ViewBindings.findChildViewById(rootView, id);
            if (scrollBody == null) {
                break missingId;
            }

            id = R.id.txtCount;
            TextView txtCount = ViewBindings.findChildViewById(rootView, id);
            if (txtCount == null) {
                break missingId;
            }

            id = R.id.txtCurrent;
            TextView txtCurrent = ViewBindings.findChildViewById(rootView, id);
            if (txtCurrent == null) {
                break missingId;
            }

            id = R.id.txtLock;
            TextView txtLock = ViewBindings.findChildViewById(rootView, id);
            if (txtLock == null) {
                break missingId;
            }

            id = R.id.txtOrgName;
            TextView txtOrgName = ViewBindings.findChildViewById(rootView, id);
            if (txtOrgName == null) {
                break missingId;
            }

            id = R.id.txtOrgSubtitle;
            TextView txtOrgSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (txtOrgSubtitle == null) {
                break missingId;
            }

            // Last lookup; getting past this check means all 29 views were found.
            id = R.id.txtStatus;
            TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
            if (txtStatus == null) {
                break missingId;
            }

            // Arguments follow the constructor's parameter order. Swapping two views of the same
            // type here would still compile but would assign each to the wrong field.
            return new ActivityMainBinding((RelativeLayout) rootView, btnCase, btnCenterMe,
                    btnClear, btnCollapse, btnExit, btnExport, btnFollow, btnFreq, btnLock, btnPdf,
                    btnSave, btnSearch, btnSettings, btnStart, btnStop, btnSummary, btnTower,
                    btnUpload, btnWeb, imgLogo, map, panelBody, scrollBody, txtCount, txtCurrent,
                    txtLock, txtOrgName, txtOrgSubtitle, txtStatus);
        }
        // getResourceName turns the numeric id into its package:type/name form for the message. It
        // runs only on failure, so the normal path never touches resources.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means callers get either a binding with every field
        // set or no binding at all.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
