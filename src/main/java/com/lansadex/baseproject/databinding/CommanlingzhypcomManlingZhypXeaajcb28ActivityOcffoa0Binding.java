/*
 * Gives typed access to one inflated layout: the LinearLayout root and a single TextView located
 * by ID. The one-argument inflate delegates to the three-argument form, which inflates and passes
 * the root to bind; bind alone constructs the binding.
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

public final class CommanlingzhypcomManlingZhypXeaajcb28ActivityOcffoa0Binding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Non-null once built, since bind throws instead of constructing when this view is missing.
     */
    @NonNull
    public final TextView tvTextMizpwd;

    private CommanlingzhypcomManlingZhypXeaajcb28ActivityOcffoa0Binding(
            @NonNull LinearLayout rootView, @NonNull TextView tvTextMizpwd) {
        this.rootView = rootView;
        this.tvTextMizpwd = tvTextMizpwd;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CommanlingzhypcomManlingZhypXeaajcb28ActivityOcffoa0Binding inflate(
            @NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CommanlingzhypcomManlingZhypXeaajcb28ActivityOcffoa0Binding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here, so the inflater returns the layout's own root rather
        // than the parent, which is what bind needs as its argument.
        View root = inflater.inflate(R.layout.commanlingzhypcom_manling_zhyp_xeaajcb28_activity_ocffoa0, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CommanlingzhypcomManlingZhypXeaajcb28ActivityOcffoa0Binding bind(@NonNull View rootView) {
        int id;
        // Labeled block: a found view returns from inside it, while a missing one breaks out to
        // the throw below.
        missingId: {
            id = R.id.tv_text_mizpwd;
            TextView tvTextMizpwd = ViewBindings.findChildViewById(rootView, id);
            if (tvTextMizpwd == null) {
                break missingId;
            }

            return new CommanlingzhypcomManlingZhypXeaajcb28ActivityOcffoa0Binding((LinearLayout) rootView,
                    tvTextMizpwd);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view is reported as a NullPointerException whose message ends with the
        // resource name of the ID.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
