/*
 * Checks that ContactListAdapter group rows show their check box only in a multi-group choose
 * mode. It also checks that they report all-selected only once every group is checked. Two named
 * groups are added straight into the adapter's group list, and rows are built with getGroupView
 * under a plain FrameLayout parent.
 */
package com.ralsarex.mobile.classwork.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.ralsarex.mobile.classwork.ClassworkTestRunner;
import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.TestSupport;
import com.ralsarex.mobile.classwork.data.bean.ContactGroup;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ClassworkTestRunner.class)
public class ContactListAdapterTest {

    @Test
    public void groupCheckBoxesFollowTheChooseModeAndOnlyAllCheckedGroupsCountAsAll() {
        ContactListAdapter adapter = new ContactListAdapter(TestSupport.app(), ContactListAdapter.ShowMode.ONLY_GROUP,
                ContactListAdapter.ChooseMode.RADIO);
        for (String name : new String[] { "三年级一班", "三年级二班" }) {
            ContactGroup group = new ContactGroup();
            group.group_name = name;
            adapter.getSmsContactGroups().add(group);
        }
        FrameLayout parent = new FrameLayout(TestSupport.app());
        // Passing null as the convert view makes the adapter build a new row, and in RADIO mode
        // that row's box is gone.
        View row = adapter.getGroupView(0, false, null, parent);
        View box = row.findViewById(R.id.check_box);
        assertEquals(View.GONE, box.getVisibility());

        // 改成可选多个组：复用的行重新显示复选框
        adapter.setChooseMode(ContactListAdapter.ChooseMode.MULTI_GROUP);
        // Passing the old row back as the convert view checks that rebinding resets visibility on
        // the same box object.
        adapter.getGroupView(0, false, row, parent);
        assertEquals(View.VISIBLE, box.getVisibility());

        // 只勾了一个组不算全选，两个都勾才算
        boolean[] all = new boolean[1];
        adapter.setOnContactSelectedChangedListener(isAll -> all[0] = isAll);
        box.performClick();
        assertFalse(all[0]);
        // The second group's box comes from a freshly built row, and checking it completes the
        // set, so the listener receives true.
        adapter.getGroupView(1, false, null, parent).findViewById(R.id.check_box).performClick();
        assertTrue(all[0]);
    }
}
