/*
 * Wraps the login screen's view tree. inflate builds the activity_login layout, and bind looks up
 * the two buttons, the two text fields and the error text by id. The resulting object holds them
 * as final fields next to the ScrollView root. Callers can inflate a fresh tree or bind one they
 * already hold; both routes end in bind, so a tree missing any of the five views fails the same
 * way.
 */
package com.example.cellsurvey.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.cellsurvey.R;

public final class ActivityLoginBinding implements ViewBinding {
    private final ScrollView rootView;

    public final Button btnLogin;

    public final Button btnRegister;

    public final EditText edPass;

    public final EditText edUser;

    public final TextView txtErr;

    private ActivityLoginBinding(ScrollView rootView, Button btnLogin, Button btnRegister,
            EditText edPass, EditText edUser, TextView txtErr) {
        this.rootView = rootView;
        this.btnLogin = btnLogin;
        this.btnRegister = btnRegister;
        this.edPass = edPass;
        this.edUser = edUser;
        this.txtErr = txtErr;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ActivityLoginBinding inflate(LayoutInflater inflater) {
        // With no parent the layout is inflated standalone; because attachToParent is false, the
        // null parent is never dereferenced.
        return inflate(inflater, null, false);
    }

    public static ActivityLoginBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The inflater is always told not to attach, so it returns the layout's own root rather
        // than the parent, which is what bind needs. The view is added by hand only when asked,
        // and then parent must be non-null.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityLoginBinding bind(View rootView) {
        int id;
        // Each failed lookup breaks out of this block with id still naming the view that was not
        // found. Views are checked in this order, so when several are missing only the first is
        // reported.
        missingId: {
            id = R.id.btnLogin;
            Button btnLogin = ViewBindings.findChildViewById(rootView, id);
            if (btnLogin == null) {
                break missingId;
            }

            id = R.id.btnRegister;
            Button btnRegister = ViewBindings.findChildViewById(rootView, id);
            if (btnRegister == null) {
                break missingId;
            }

            id = R.id.edPass;
            EditText edPass = ViewBindings.findChildViewById(rootView, id);
            if (edPass == null) {
                break missingId;
            }

            id = R.id.edUser;
            EditText edUser = ViewBindings.findChildViewById(rootView, id);
            if (edUser == null) {
                break missingId;
            }

            id = R.id.txtErr;
            TextView txtErr = ViewBindings.findChildViewById(rootView, id);
            if (txtErr == null) {
                break missingId;
            }

            // The root is cast to ScrollView, so a tree with any other root type fails here with
            // ClassCastException.
            return new ActivityLoginBinding((ScrollView) rootView, btnLogin, btnRegister, edPass,
                    edUser, txtErr);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
