/*
 * Binds one inflated layout to typed fields: its LinearLayout root and a single TextView found by
 * ID. Both inflate overloads inflate the layout and pass the root to bind, which either builds the
 * binding or throws naming the missing ID.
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

public final class CommanlingzhypcomManlingZhypXeaajcb28ActivityEvfibc2Binding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvTextPbmwht;

    /**
     * Private, so only bind creates instances, and only after the child was found, which keeps
     * both fields non-null.
     */
    private CommanlingzhypcomManlingZhypXeaajcb28ActivityEvfibc2Binding(
            @NonNull LinearLayout rootView, @NonNull TextView tvTextPbmwht) {
        this.rootView = rootView;
        this.tvTextPbmwht = tvTextPbmwht;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CommanlingzhypcomManlingZhypXeaajcb28ActivityEvfibc2Binding inflate(
            @NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CommanlingzhypcomManlingZhypXeaajcb28ActivityEvfibc2Binding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent lets the root take layout params from it, while false leaves
        // attaching to the addView below.
        View root = inflater.inflate(R.layout.commanlingzhypcom_manling_zhyp_xeaajcb28_activity_evfibc2, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CommanlingzhypcomManlingZhypXeaajcb28ActivityEvfibc2Binding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.tv_text_pbmwht;
            TextView tvTextPbmwht = ViewBindings.findChildViewById(rootView, id);
            if (tvTextPbmwht == null) {
                // Breaks out of the labeled block, skipping the return and falling through to the
                // exception.
                break missingId;
            }

            return new CommanlingzhypcomManlingZhypXeaajcb28ActivityEvfibc2Binding((LinearLayout) rootView,
                    tvTextPbmwht);
        }
        // Turns the numeric ID into its resource name so the message says which view the layout
        // lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
