/*
 * Stand-in for the cloud-storage portal: its one store. Accounts, contacts, groups, shares, links,
 * notifications and the recycle bin live in memory; each user's files live on disk under
 * <store>/users/<id>/files (bin: .../bin/<sn>/, avatar: .../avatar.<ext>). Fresh at each start.
 */
package com.cyvato.portal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Store {

	static final String GROUP_SHARED = "/GroupShared";
	static final String[] FIXED = { "/MediaWizard", "/U-Drive", "/CameraUpload" };
	private static final SecureRandom RANDOM = new SecureRandom();

	static final class User {
		final String id;
		String password, email, nickname, invite = token(6), verifyCode;
		long quota;
		boolean verified = true, paid;
		int avatarVersion, converts;
		String avatarExt;
		final Map<String, String> contacts = new LinkedHashMap<String, String>();
		final Map<String, Group> groups = new LinkedHashMap<String, Group>();
		final List<Note> notes = new ArrayList<Note>();
		final List<Bin> bin = new ArrayList<Bin>();

		User(String id) {
			this.id = id;
		}
	}

	static final class Group {
		final int id;
		String name;
		final Set<String> members = new LinkedHashSet<String>();

		Group(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	static final class Share {
		final String owner;
		String source;
		int perm = 1;
		final Set<Integer> gids = new LinkedHashSet<Integer>();
		final Set<String> uids = new LinkedHashSet<String>(), left = new HashSet<String>();

		Share(String owner, String source) {
			this.owner = owner;
			this.source = source;
		}
	}

	/** A public link made by user to owner's source (view: the path as user saw it). */
	static final class Link {
		final String token, user, owner, view, base;
		String source, pwd;
		final long created = System.currentTimeMillis();
		long deadline;

		Link(String token, String user, String owner, String source, String view, String base) {
			this.token = token;
			this.user = user;
			this.owner = owner;
			this.source = source;
			this.view = view;
			this.base = base;
		}

		String url() {
			return base + "/s/" + token;
		}

		String view() {
			return user.equals(owner) ? source : view;
		}
	}

	static final class Note {
		final int sn;
		final String publisher, message, link;
		final long date = System.currentTimeMillis();
		boolean read;

		Note(int sn, String publisher, String message, String link) {
			this.sn = sn;
			this.publisher = publisher;
			this.message = message;
			this.link = link;
		}
	}

	/** A recycled item: the tree that stood at source, kept in bin/<sn>/<its name>. */
	static final class Bin {
		final int sn;
		final String source;
		final long time = System.currentTimeMillis();

		Bin(int sn, String source) {
			this.sn = sn;
			this.source = source;
		}
	}

	/** Where a path of a user's WebDAV view lands: a path in owner's tree, or the GroupShared folder. */
	static final class Loc {
		final String owner, path;
		final int perm;
		final Share share;
		final File file;

		Loc(String owner, String path, int perm, Share share, File file) {
			this.owner = owner;
			this.path = path;
			this.perm = perm;
			this.share = share;
			this.file = file;
		}

		boolean groupShared() {
			return file == null;
		}

		boolean entry() {
			return share != null && path.equals(share.source);
		}

		boolean exists() {
			return file == null || file.exists();
		}

		boolean dir() {
			return file == null || file.isDirectory();
		}
	}

	final File dir;
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final List<Share> shares = new ArrayList<Share>();
	final Map<String, Link> links = new LinkedHashMap<String, Link>();
	final Map<String, String> devices = new HashMap<String, String>();
	final Map<String, String[]> streams = new HashMap<String, String[]>();
	final Set<String> acks = new HashSet<String>();
	final Set<String> partners = new HashSet<String>();
	private int seq;
	/** The media converter works one job at a time, busy until then (ms). */
	volatile long convertingUntil;

	Store(File dir, File home) throws IOException {
		this.dir = dir;
		delete(new File(dir, "users"));
		for (String[] f : read(new File(home, "users.txt")))
			if (f.length >= 5)
				addUser(f[0], f[1], f[2], Long.parseLong(f[3]), f[4]);
		for (String[] f : read(new File(home, "partners.txt")))
			partners.add(f[0]);
		copy(new File(home, "www"), www(""));
	}

	/** A file of the fixed hosts as served: the store's copy of the portal's www/, made at the start. */
	public File www(String path) {
		return new File(new File(dir, "www"), path);
	}

	private static List<String[]> read(File f) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
		try {
			for (String l; (l = r.readLine()) != null;)
				if (!l.trim().isEmpty() && !l.startsWith("#"))
					rows.add(l.trim().split("\\s+", 5));
		} finally {
			r.close();
		}
		return rows;
	}

	synchronized int next() {
		return ++seq;
	}

	static String token(int n) {
		String abc = "abcdefghijkmnpqrstuvwxyz23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(abc.charAt(RANDOM.nextInt(abc.length())));
		return sb.toString();
	}

	/** Ids name a user's tree and appear in "- [owner-<id>]", so no '-' and no path characters. */
	static boolean validId(String id) {
		return id.matches("[A-Za-z0-9_.]+") && !id.startsWith(".");
	}

	synchronized User addUser(String id, String password, String email, long quota, String nickname) {
		User u = new User(id);
		u.password = password;
		u.email = email;
		u.quota = quota;
		u.nickname = nickname;
		users.put(id, u);
		file(id, "").mkdirs();
		for (String f : FIXED)
			file(id, f).mkdir();
		new File(home(id), "bin").mkdir();
		return u;
	}

	/** A user by id or by e-mail; null if none. */
	synchronized User user(String name) {
		User u = users.get(name);
		if (u == null)
			for (User v : users.values())
				if (v.email.equalsIgnoreCase(name))
					return v;
		return u;
	}

	/** No user is paid at the start; only a test makes one paid, as a purchase would. */
	public synchronized void setPaid(String id, boolean paid) {
		users.get(id).paid = paid;
	}

	/** "<user> <registration id>" of the push device with this hash key, or null. */
	public synchronized String device(String hashKey) {
		return devices.get(hashKey);
	}

	/** Whether the device with this hash key acked the push message. */
	public synchronized boolean acked(String hashKey, String msgId) {
		return acks.contains(hashKey + " " + msgId);
	}

	synchronized User login(String name, String password) {
		User u = user(name);
		return u != null && u.password.equals(password) ? u : null;
	}

	File home(String id) {
		return new File(new File(dir, "users"), id);
	}

	public File file(String owner, String path) {
		return new File(home(owner), "files" + path);
	}

	/** "/a/b" without "." and empty segments, "" for the root; null if it climbs with "..". */
	static String clean(String path) {
		StringBuilder sb = new StringBuilder();
		for (String s : path.split("/")) {
			if (s.isEmpty() || s.equals("."))
				continue;
			if (s.equals(".."))
				return null;
			sb.append('/').append(s);
		}
		return sb.toString();
	}

	/** A path of u's view (after /dav/webdav.php) resolved; null if it is not in u's reach. */
	synchronized Loc resolve(User u, String path) {
		String p = clean(path);
		if (p == null)
			return null;
		if (p.equals(GROUP_SHARED))
			return new Loc(u.id, p, 1, null, null);
		if (p.startsWith(GROUP_SHARED + "/")) {
			String rest = p.substring(GROUP_SHARED.length() + 1);
			int s = rest.indexOf('/');
			Share sh = received(u, s < 0 ? rest : rest.substring(0, s));
			if (sh == null)
				return null;
			String in = sh.source + (s < 0 ? "" : rest.substring(s));
			return new Loc(sh.owner, in, sh.perm, sh, file(sh.owner, in));
		}
		return new Loc(u.id, p, 3, null, file(u.id, p));
	}

	static String entryName(Share sh) {
		return sh.source.substring(sh.source.lastIndexOf('/') + 1) + " - [owner-" + sh.owner + "]";
	}

	synchronized Set<String> recipients(Share sh) {
		Set<String> r = new LinkedHashSet<String>(sh.uids);
		for (Group g : users.get(sh.owner).groups.values())
			if (sh.gids.contains(g.id))
				r.addAll(g.members);
		r.remove(sh.owner);
		r.retainAll(users.keySet());
		return r;
	}

	/** The shares u receives and has not left, whose folder still stands. */
	synchronized List<Share> received(User u) {
		List<Share> r = new ArrayList<Share>();
		for (Share sh : shares)
			if (recipients(sh).contains(u.id) && !sh.left.contains(u.id) && file(sh.owner, sh.source).isDirectory())
				r.add(sh);
		return r;
	}

	synchronized Share received(User u, String entry) {
		for (Share sh : received(u))
			if (entryName(sh).equals(entry))
				return sh;
		return null;
	}

	synchronized Share share(String owner, String source) {
		for (Share sh : shares)
			if (sh.owner.equals(owner) && sh.source.equals(source))
				return sh;
		return null;
	}

	/** After a move in owner's tree, shares and links follow their folder or file. */
	synchronized void moved(String owner, String from, String to) {
		for (Share sh : shares)
			if (sh.owner.equals(owner) && (sh.source.equals(from) || sh.source.startsWith(from + "/")))
				sh.source = to + sh.source.substring(from.length());
		for (Link l : links.values())
			if (l.owner.equals(owner) && (l.source.equals(from) || l.source.startsWith(from + "/")))
				l.source = to + l.source.substring(from.length());
	}

	synchronized void note(User to, String publisher, String message, String link) {
		to.notes.add(0, new Note(next(), publisher, message, link));
	}

	/** Bytes a user stores: files, bin and avatar. */
	long used(String id) {
		return size(home(id));
	}

	static long size(File f) {
		if (f.isFile())
			return f.length();
		long n = 0;
		File[] c = f.listFiles();
		if (c != null)
			for (File x : c)
				n += size(x);
		return n;
	}

	static void delete(File f) {
		File[] c = f.listFiles();
		if (c != null)
			for (File x : c)
				delete(x);
		f.delete();
	}

	static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdir();
			File[] c = from.listFiles();
			if (c != null)
				for (File x : c)
					copy(x, new File(to, x.getName()));
		} else
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	static void move(File from, File to) throws IOException {
		Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	static List<File> children(File d) {
		File[] c = d.listFiles();
		List<File> l = new ArrayList<File>();
		if (c != null)
			Collections.addAll(l, c);
		Collections.sort(l);
		return l;
	}
}
