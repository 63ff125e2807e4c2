/*
 * Binds one layout's views to fields: a LinearLayout root and one TextView located by ID. inflate
 * creates the view tree and delegates to bind, which returns a new binding when the child exists
 * and throws otherwise, so a returned binding always has both views.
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

public final class CommanlingzhypcomManlingZhypYniwzf5ActivityTxrqoc2Binding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvTextTyrqpb;

    /**
     * Only reachable from bind, which passes the already cast root and the found child.
     */
    private CommanlingzhypcomManlingZhypYniwzf5ActivityTxrqoc2Binding(
            @NonNull LinearLayout rootView, @NonNull TextView tvTextTyrqpb) {
        this.rootView = rootView;
        this.tvTextTyrqpb = tvTextTyrqpb;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CommanlingzhypcomManlingZhypYniwzf5ActivityTxrqoc2Binding inflate(
            @NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CommanlingzhypcomManlingZhypYniwzf5ActivityTxrqoc2Binding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with the parent but without attaching lets the root's layout params come from
        // the parent; attaching, if requested, follows as a separate addView.
        View root = inflater.inflate(R.layout.commanlingzhypcom_manling_zhyp_yniwzf5_activity_txrqoc2, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CommanlingzhypcomManlingZhypYniwzf5ActivityTxrqoc2Binding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.tv_text_tyrqpb;
            // Searches the root's descendants for the ID; a null result means the layout lacks the
            // view.
            TextView tvTextTyrqpb = ViewBindings.findChildViewById(rootView, id);
            if (tvTextTyrqpb == null) {
                break missingId;
            }

            return new CommanlingzhypcomManlingZhypYniwzf5ActivityTxrqoc2Binding((LinearLayout) rootView,
                    tvTextTyrqpb);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
