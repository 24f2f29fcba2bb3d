package com.welmerex.gaea.client.html.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.html.activity.SelectDirActivity;
import com.welmerex.gaea.client.html.model.Element;
import com.welmerex.gaea.client.os.Global;

/**
 * File input (tag inputfile): a button that opens the app's file picker and shows the chosen
 * path. The picker answers under the request code = view id with the extra "filename".
 */
public class InputFileView extends View {

    public FileView view;

    public InputFileView(Element pElem) {
        super(pElem);
    }

    public android.view.View getView(Context context) {
        view = new FileView(context);
        applyStyle(view);
        return view;
    }

    protected int defaultWidth() {
        return Global.screenWidth_ - 20;
    }

    public void setValue(String value) {
        super.setValue(value);
        if (view != null)
            view.setText(value_);
    }

    public class FileView extends Button {
        public FileView(Context context) {
            super(context);
            setTag("inputfile");
            setText(value_);
            setHint(R.string.browse);
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.inputfile_button_click, 0, 0, 0);
            setOnClickListener(new OnClickListener() {
                public void onClick(android.view.View v) {
                    Intent intent = new Intent(getContext(), SelectDirActivity.class);
                    intent.putExtra("filepath", value_);
                    ((Activity) getContext()).startActivityForResult(intent, getId());
                }
            });
        }

        public void setFilePath(String path) {
            InputFileView.this.setValue(path);
        }
    }
}
