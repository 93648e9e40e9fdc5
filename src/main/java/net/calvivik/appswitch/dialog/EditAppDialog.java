package net.calvivik.appswitch.dialog;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.adapter.AppIconAdapter;
import net.calvivik.appswitch.adapter.TagAdapter;
import net.calvivik.appswitch.adapter.TagViewHolder;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.util.UiUtils;
import net.calvivik.appswitch.view.FlowLayout;

/**
 * Content of the "edit app" dialog (root of R.layout.edit_app_dialog): the label, the tag chips
 * (category and subcategory first, then the tags, then the "+" chip) and the icon choices. It only
 * holds the choices; the dialog's OK button (AppGridView) reads and stores them.
 */
public class EditAppDialog extends LinearLayout implements TagAdapter.TagListener {
    public AppItem app;
    public int mColor;
    public EditText nameInput;
    public TagAdapter tagAdapter;
    public RecyclerView iconList;
    /** Package of the chosen icon pack, "DEFAULT" for the app's own icon, null for no choice. */
    public String selectedIconPack;
    private FlowLayout tagList;
    private EditText newTagInput;

    public EditAppDialog(Context context) {
        super(context);
    }

    public EditAppDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        nameInput = (EditText) findViewById(R.id.edit_app_name);
        tagList = (FlowLayout) findViewById(R.id.tag_list);
        newTagInput = (EditText) findViewById(R.id.edit_app_new_tag);
        iconList = (RecyclerView) findViewById(R.id.icon_list);
        newTagInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addNewTag();
                    return true;
                }
                return false;
            }
        });
    }

    public void setApp(AppItem app) {
        this.app = app;
        mColor = app.color;
        nameInput.setText(app.getAlternateName());
        tagAdapter = new TagAdapter(this, app);
        refreshTags();
        selectedIconPack = AppItem.nullIfTooShort(app.customIcon);
        iconList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        iconList.setAdapter(new AppIconAdapter(this, app, selectedIconPack));
    }

    private void refreshTags() {
        tagList.removeAllViews();
        for (int i = 0; i < tagAdapter.getItemCount(); i++) {
            TagViewHolder holder = tagAdapter.inflateHolder(tagList, i);
            tagAdapter.bindTag(holder, i);
            tagList.addView(holder.tagLayout);
        }
    }

    /** Adds the typed tag before the "+" chip; empty text and tags already listed are skipped. */
    private void addNewTag() {
        String tag = newTagInput.getText().toString().trim();
        if (tag.length() > 0 && !tagAdapter.tagSet.contains(tag)) {
            tagAdapter.tags.add(tagAdapter.tags.size() - 1, tag);
            tagAdapter.tagSet.add(tag);
            refreshTags();
        }
        newTagInput.setText("");
        newTagInput.setVisibility(View.GONE);
        UiUtils.hideKeyboard(newTagInput);
    }

    /** The "+" chip: shows the new tag field, or adds what was typed in it. */
    @Override
    public void onAddTag() {
        if (newTagInput.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(newTagInput.getText())) {
            addNewTag();
        } else {
            newTagInput.setVisibility(View.VISIBLE);
            newTagInput.requestFocus();
            UiUtils.showKeyboard(newTagInput);
        }
    }

    @Override
    public void onRemoveTag(int position) {
        tagAdapter.removeItem(position);
        refreshTags();
    }

    @Override
    public void onTagClick(CharSequence tag, int position) {
    }
}
