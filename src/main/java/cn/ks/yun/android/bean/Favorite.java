/*
 * Maps a row of the xUtils favorite table to an XFile through a foreign key: the file_id column
 * holds the referenced file's xid.
 */
package cn.ks.yun.android.bean;

import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Table;

@Table(name="favorite")
public class Favorite {

	public int id;
	@Foreign(column="file_id",foreign="xid")
	public XFile xfile;
	
	public Favorite() {}
	
	public Favorite(XFile xfile) {
		this.xfile = xfile;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public XFile getXfile() {
		return xfile;
	}

	public void setXfile(XFile xfile) {
		this.xfile = xfile;
	}

}
