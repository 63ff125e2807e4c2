/*
 * Exposes one inflated layout through a LinearLayout root and a single TextView field. Both
 * inflate overloads end in bind, which resolves the TextView by ID and builds the binding, or
 * throws naming the ID when the layout lacks it.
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

public final class CommanlingzhypcomManlingZhypYniwzf5ActivityUkijob1Binding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Set only by the private constructor after bind has found it, so it is never null here.
     */
    @NonNull
    public final TextView tvTextMevnno;

    private CommanlingzhypcomManlingZhypYniwzf5ActivityUkijob1Binding(
            @NonNull LinearLayout rootView, @NonNull TextView tvTextMevnno) {
        this.rootView = rootView;
        this.tvTextMevnno = tvTextMevnno;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CommanlingzhypcomManlingZhypYniwzf5ActivityUkijob1Binding inflate(
            @NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CommanlingzhypcomManlingZhypYniwzf5ActivityUkijob1Binding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.commanlingzhypcom_manling_zhyp_yniwzf5_activity_ukijob1, parent, false);
        // Only a true flag adds the root; parent must then be non-null, as it is used without a
        // check.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CommanlingzhypcomManlingZhypYniwzf5ActivityUkijob1Binding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.tv_text_mevnno;
            TextView tvTextMevnno = ViewBindings.findChildViewById(rootView, id);
            // A missing view skips the return and falls through to the error path below.
            if (tvTextMevnno == null) {
                break missingId;
            }

            return new CommanlingzhypcomManlingZhypYniwzf5ActivityUkijob1Binding((LinearLayout) rootView,
                    tvTextMevnno);
        }
        // getResourceName maps the numeric ID to its resource name so the error points to the view
        // that is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
