package cloudserver;

import java.io.IOException;
import java.nio.file.Files;

/** Puts files and folders on the server's Store directly, as preconditions of job tests (not the job under test). */
public final class Preconditions {

	private Preconditions() {
	}

	public static Store.Node folder(Store st, String owner, Store.Node parent, String name) {
		synchronized (st) {
			return st.folder(parent, name, parent.share, st.user(owner).xid);
		}
	}

	/** A file of these bytes in the folder, or the next version of the file of this name there. */
	public static Store.Node file(Store st, String owner, Store.Node parent, String name, byte[] bytes) throws IOException {
		synchronized (st) {
			Store.Node n = st.sibling(parent, name);
			if (n == null) {
				n = new Store.Node();
				n.xid = st.id();
				st.add(n, parent, name, false, parent.share, st.user(owner).xid);
			}
			Store.Version v = new Store.Version();
			v.ver = n.versions.size() + 1;
			v.blob = st.blob(n.xid, v.ver);
			Files.write(v.blob.toPath(), bytes);
			v.size = bytes.length;
			v.sha1 = Store.hashes(v.blob, 0, v.size)[0];
			v.ctime = Store.now();
			v.userXid = st.user(owner).xid;
			v.who = st.user(owner).staffName;
			n.versions.add(v);
			return n;
		}
	}
}
