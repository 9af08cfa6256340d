/*
 * Represents a user with id, name, role type and classes, parsed from JSON together with its
 * nested class list. toString and parserList render users as a bracketed text listing, and getType
 * maps a role code to a display label.
 */
package com.ralsarex.mobile.classwork.data.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends BaseData {

	public static final int FmlNumTypeBase = 10;
	private static final long serialVersionUID = 6364978339561786945L;


	public long id;
	public String name;
	public int type;//用户角色类型 , 1 教师 2 监护人
	public List<Clazz> clazz;//用户所拥有班级
	
	private boolean isSelected;
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("{").append("\n");
		sb.append("  id:" + id).append(",\n");
		sb.append("  name:" + name).append(",\n");
		sb.append("  type:" + type).append(",\n");
		sb.append("}");
		return sb.toString();
	}
	
	public static String parserList(List<User> users) {
		if (users != null) {
			StringBuffer sb = new StringBuffer("[\n");
			
			for (User user : users) {
				// Adds a comma only once the buffer has grown past its opening bracket and
				// newline, so two users give the opening bracket, the first user, a comma, the
				// second user and the closing bracket.
				if (sb.length() > "[\n".length()) {
					sb.append(",");
				}
				sb.append(user.toString());
			}
			
			sb.append("\n]");
			return sb.toString();
		} else {
			// A null list gives an empty string. An empty list gives the two brackets on separate
			// lines with an empty line between them.
			return "";
		}
	}
	
	/**
	 * Code 1 maps to the teacher label 教师, codes 2 and 3 both map to the parent label 家长, and any
	 * other code gives an empty string.
	 */
	public static String getType(int type) {
		String typeStr = "";
		switch (type) {
			case 1: typeStr = "教师";break;
			case 3:
			case 2: typeStr = "家长";break;
			default:break;
		}
		
		return typeStr;
	}
	
	public boolean isOrdered() {
		
		return true;
	}
	
	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public static User fromJsonObject(JSONObject result) throws JSONException {
		User user = new User();
		user.id = result.optLong("id");
		user.name = result.optString("name");
		user.type = result.optInt("type");
		
		// isNull covers both a missing and a null classes key, so the user gets an empty list
		// instead of null.
		if (result.isNull("classes")) {
			user.clazz = new ArrayList<Clazz>(0);
		} else {
			JSONArray clazzArray = result.optJSONArray("classes");
			int length = clazzArray.length();
			ArrayList<Clazz> clazzList = new ArrayList<Clazz>(length);
			for (int i = 0; i < length; i++) {
				// Each array element wraps the class under a clazz key. If the element is missing,
				// the chained call throws NullPointerException. If the inner object is missing,
				// Clazz.fromJsonObject does.
				JSONObject clazzObj = clazzArray.optJSONObject(i).optJSONObject("clazz");
				clazzList.add(Clazz.fromJsonObject(clazzObj));
			}
			user.clazz = clazzList;
		}
		
		return user;
	}
}
