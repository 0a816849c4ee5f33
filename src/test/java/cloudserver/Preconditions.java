package cloudserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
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

	public static Store.Node file(Store st, String owner, Store.Node parent, String name, String text) throws IOException {
		synchronized (st) {
			Store.Node n = new Store.Node();
			n.xid = st.id();
			st.add(n, parent, name, false, parent.share, st.user(owner).xid);
			Store.Version v = new Store.Version();
			v.ver = 1;
			v.blob = st.blob(n.xid, 1);
			Files.write(v.blob.toPath(), text.getBytes(StandardCharsets.UTF_8));
			v.size = v.blob.length();
			v.sha1 = Store.hashes(v.blob, 0, v.size)[0];
			v.ctime = Store.now();
			v.userXid = n.ownerXid;
			v.who = st.user(owner).staffName;
			n.versions.add(v);
			return n;
		}
	}
}
