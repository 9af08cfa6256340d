package com.ralsarex.mobile.classwork.data.database;

import static org.junit.Assert.assertEquals;

import com.ralsarex.mobile.classwork.ClassworkTestRunner;
import com.ralsarex.mobile.classwork.TestSupport;
import com.ralsarex.mobile.classwork.data.bean.Contact;
import com.ralsarex.mobile.classwork.data.bean.ContactGroup;
import com.ralsarex.mobile.classwork.data.bean.HomeWork;
import com.ralsarex.mobile.classwork.support.task.network.GetContactsTask;
import com.ralsarex.mobile.classwork.support.task.network.HomeWorkGetListTask;
import com.ralsarex.mobile.classwork.support.task.network.RequestUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import stubs.Stubs;

@RunWith(ClassworkTestRunner.class)
public class DataSourceTest {

    private Stubs mStubs;
    private DataSource mDataSource;

    @Before
    public void setUp() throws Exception {
        mStubs = TestSupport.startServers();
        mDataSource = TestSupport.app().getDataSource();
    }

    @After
    public void tearDown() {
        mStubs.stop();
    }

    @Test
    public void fetchedContactsAndHomeworkAreStoredAndReadBack() {
        TestSupport.useAccount("teacher", "teacher123");
        new GetContactsTask(RequestUtils.createContactsParams(1)).syncExecute();
        List<ContactGroup> groups = mDataSource.getContactGroups("teacher", false);
        assertEquals("[11 三年级一班 2 [2 张明家长 2, 3 刘洋家长 2], 12 三年级二班 1 [3 刘洋家长 2]]", describe(groups));
        assertEquals("刘洋家长", mDataSource.getContactById("teacher", 3).name);
        assertEquals("三年级二班", mDataSource.getContactGroupById("teacher", 12).group_name);

        List<HomeWork> homework = new HomeWorkGetListTask(RequestUtils.createHomeWorkListParams(0, 25)).syncExecute().obj;
        mDataSource.insertHomeWork("teacher", homework, false);
        List<HomeWork> stored = mDataSource.getHomeWork("teacher");
        assertEquals("[34, 33, 32, 31]", ids(stored));
        assertEquals("李老师", stored.get(1).sender.name);
        assertEquals(21, stored.get(1).attachments.get(0).id);
    }

    @Test
    public void eachAccountKeepsItsOwnData() {
        TestSupport.useAccount("parent1", "parent123");
        new GetContactsTask(RequestUtils.createContactsParams(1)).syncExecute();
        List<HomeWork> parentWork = new HomeWorkGetListTask(RequestUtils.createHomeWorkListParams(0, 25)).syncExecute().obj;
        mDataSource.insertHomeWork("parent1", parentWork, false);
        TestSupport.useAccount("teacher", "teacher123");
        new GetContactsTask(RequestUtils.createContactsParams(1)).syncExecute();
        new GetContactsTask(RequestUtils.createContactsParams(1)).syncExecute();
        List<HomeWork> teacherWork = new HomeWorkGetListTask(RequestUtils.createHomeWorkListParams(0, 25)).syncExecute().obj;
        mDataSource.insertHomeWork("teacher", teacherWork, false);
        mDataSource.insertHomeWork("teacher", teacherWork.subList(0, 1), true);

        assertEquals("[11 三年级一班 2 null]", describe(mDataSource.getContactGroups("parent1", true)));
        assertEquals(2, mDataSource.getContactGroups("teacher", false).size());
        assertEquals("[34, 33, 31]", ids(mDataSource.getHomeWork("parent1")));
        assertEquals("[34, 33, 32, 31, 34]", ids(mDataSource.getHomeWork("teacher")));

        mDataSource.deleteDataByAccountName("parent1");
        assertEquals(0, mDataSource.getContactGroups("parent1", false).size());
        assertEquals(0, mDataSource.getHomeWork("parent1").size());
        assertEquals(2, mDataSource.getContactGroups("teacher", true).size());
        assertEquals(5, mDataSource.getHomeWork("teacher").size());
    }

    private static String describe(List<ContactGroup> groups) {
        List<String> out = new ArrayList<String>();
        for (ContactGroup g : groups) {
            List<String> members = null;
            if (g.group_members != null) {
                members = new ArrayList<String>();
                for (Contact c : g.group_members) {
                    members.add(c.id + " " + c.name + " " + c.type);
                }
            }
            out.add(g.group_id + " " + g.group_name + " " + g.group_members_count + " " + members);
        }
        return out.toString();
    }

    private static String ids(List<HomeWork> homework) {
        List<Long> out = new ArrayList<Long>();
        for (HomeWork hw : homework) {
            out.add(hw.id);
        }
        return out.toString();
    }
}
