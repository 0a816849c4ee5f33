/*
 * Lets the user choose one role from a fixed list, with the role passed in shown as checked.
 * onCreate inflates the layout and fills the list with every DisplayRole in declaration order. A
 * tap maps the row back to its numeric role value, passes that value to the callback, then
 * dismisses the dialog. The check mark only reflects the role given at construction; a tap closes
 * the dialog rather than moving the mark.
 */
package cn.ks.yun.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.ks.yun.R;
import cn.ks.yun.android.util.Callback;
import cn.ks.yun.widget.adapter.CCAdapterHolder;
import cn.ks.yun.widget.adapter.CCListAdapter;

import java.util.Arrays;
import java.util.List;

public class RoleSelectDialog extends Dialog {
    
    protected ListView mRoleList;
    /**
     * Numeric role value compared with each DisplayRole's value. A value that matches no constant
     * leaves every row unchecked.
     */
    private final int mRole;
    private final Callback.WithP<Integer> mCallback;
    
    public RoleSelectDialog(@NonNull Context context, int role, Callback.WithP<Integer> callback) {
        super(context, R.style.WhiteDialog);
        mRole = role;
        mCallback = callback;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selected_role_dialog);
        
        mRoleList = (ListView) findViewById(R.id.role_select_list);
        final RoleAdapter roleAdapter =
                new RoleAdapter(getContext(), Arrays.asList(DisplayRole.values()), mRole);
        mRoleList.setAdapter(roleAdapter);
        mRoleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The DisplayRole of the tapped row is read back from the adapter, and only its
                // numeric value leaves the dialog.
                int selectedRole = roleAdapter.getItem(position).mRole;
                // The callback runs before dismissal. It also receives the value when it equals
                // the role already held.
                mCallback.onCallback(selectedRole);
                dismiss();
            }
        });
    }
    
    private static class RoleAdapter extends CCListAdapter<DisplayRole> {
        
        /**
         * Set once at construction and not changed when a row is tapped.
         */
        private int mSelectedRole;
        
        public RoleAdapter(Context context, List<DisplayRole> adapterContent, int role) {
            super(context, adapterContent);
            mSelectedRole = role;
        }
        
        @Override
        public CCAdapterHolder<DisplayRole> createHolder(int type) {
            return new CCAdapterHolder<DisplayRole>() {
                
                private View mRoleIconView;
                private TextView mRoleNameText;
                private CheckBox mRoleCheck;
                
                @Override
                public
                @LayoutRes
                int getResource() {
                    return R.layout.role_select_row;
                }
                
                @Override
                public void initializeView(View convertView) {
                    mRoleIconView = convertView.findViewById(R.id.role_icon);
                    mRoleNameText = (TextView) convertView.findViewById(R.id.role_name);
                    mRoleCheck = (CheckBox) convertView.findViewById(R.id.role_selected_check);
                }
                
                @Override
                public void updateView(DisplayRole content, int position) {
                    mRoleIconView.setBackgroundResource(content.mIconResource);
                    mRoleNameText.setText(content.mNameResource);
                    // The role values are distinct, so at most one row is checked. For example,
                    // role 273 checks only EDITOR.
                    mRoleCheck.setChecked(mSelectedRole == content.mRole);
                }
            };
        }
    }
    
    /**
     * Each constant pairs a numeric role value with a display name string and an icon drawable.
     * Declaration order sets the row order.
     */
    private enum DisplayRole {
        
        NONE(0, R.string.shared_image_role_none, R.drawable.change_role_icon_none),
        VIEWER(17, R.string.shared_image_role_viewer,
                R.drawable.change_role_icon_viewer),
        EDITOR(273, R.string.shared_image_role_editor,
                R.drawable.change_role_icon_editor),
        OPERATOR(4369, R.string.shared_image_role_operator,
                R.drawable.change_role_icon_operator),
        MANAGER(69905, R.string.shared_image_role_manager,
                R.drawable.change_role_icon_manager);
        
        private int mRole;
        private int mNameResource;
        private int mIconResource;
        
        DisplayRole(int role, int nameResource, int iconResource) {
            mRole = role;
            mNameResource = nameResource;
            mIconResource = iconResource;
        }
    }
}
