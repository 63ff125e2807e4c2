/*
 * Holds a LinearLayout root and one TextView for a single layout, both set once through the
 * private constructor. Callers either inflate the layout, optionally attaching it to a parent, or
 * bind an existing view; every path ends in bind, which checks that the child exists before
 * building.
 */
package com.lansadex.baseproject.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lansadex.baseproject.R;

public final class CommanlingzhypcomManlingZhypYniwzf5ActivityEemaea0Binding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvTextHguthp;

    private CommanlingzhypcomManlingZhypYniwzf5ActivityEemaea0Binding(
            @NonNull LinearLayout rootView, @NonNull TextView tvTextHguthp) {
        this.rootView = rootView;
        this.tvTextHguthp = tvTextHguthp;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        // Returns the same root view that bind was given, now typed as LinearLayout.
        return rootView;
    }

    @NonNull
    public static CommanlingzhypcomManlingZhypYniwzf5ActivityEemaea0Binding inflate(
            @NonNull LayoutInflater inflater) {
        // With a null parent the root gets no layout params from a parent, and false keeps the
        // attach branch from running.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CommanlingzhypcomManlingZhypYniwzf5ActivityEemaea0Binding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.commanlingzhypcom_manling_zhyp_yniwzf5_activity_eemaea0, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CommanlingzhypcomManlingZhypYniwzf5ActivityEemaea0Binding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // id is assigned before the lookup so the code after the block can name the view when
            // it is missing.
            id = R.id.tv_text_hguthp;
            TextView tvTextHguthp = ViewBindings.findChildViewById(rootView, id);
            if (tvTextHguthp == null) {
                break missingId;
            }

            // The cast succeeds only if the layout's root element is a LinearLayout.
            return new CommanlingzhypcomManlingZhypYniwzf5ActivityEemaea0Binding((LinearLayout) rootView,
                    tvTextHguthp);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
