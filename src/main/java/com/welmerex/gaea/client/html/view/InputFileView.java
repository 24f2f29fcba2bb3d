package com.welmerex.gaea.client.html.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.html.activity.SelectDirActivity;
import com.welmerex.gaea.client.html.model.Element;

/**
 * File input (tag inputfile): a button that opens the app's file picker and shows the chosen
 * path. The picker answers under the request code = view id with the extra "filename".
 */
public class InputFileView extends ButtonControlView<InputFileView.FileView> {

    public InputFileView(Element pElem) {
        super(pElem);
    }

    protected FileView newButton(Context context) {
        return new FileView(context);
    }

    public class FileView extends Button {
        public FileView(Context context) {
            super(context);
            dress(this, "inputfile", R.string.browse, R.drawable.inputfile_button_click, new OnClickListener() {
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
