/*
 * Tests the XML configuration model of modules, groups and key/value entries. It covers reading
 * through a module handler and saving a change back to the file, lookups that return null for a
 * missing key, group or module, a save and reload round trip, and that merged modules, cloned
 * groups and property views are copies.
 */
package com.allavan.infra.config;

import static org.junit.Assert.*;

import com.allavan.common.mail.mbean.MailConfigHandler;
import com.allavan.common.mail.mbean.MailConfigModel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the XML to a new file in the per-test temporary folder and returns its path, the form
	 * that initConfiguration and the handlers take.
	 */
	private String write(String xml) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/** Job 1: read, change and save a module through a handler. */
	@Test
	public void handlerReadsChangesAndSaves() throws Exception {
		String path = write("<configuration><module name=\"Mail\"><group name=\"Default\">"
				+ "<configValue key=\"Host\">127.0.0.1</configValue><configValue key=\"Port\"> 25</configValue>"
				+ "</group></module></configuration>");
		MailConfigHandler h = new MailConfigHandler(new String[] { path });
		MailConfigModel m = h.doLoad();
		assertEquals("127.0.0.1", m.getHost());
		// The leading space in " 25" is dropped, so the port reads as 25.
		assertEquals(25, m.getPort());
		m.setPort(2525);
		h.doSave(m);
		String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("<configValue key=\"Port\">2525</configValue>"));
		// A fresh handler over the same path proves the value reached the file and not only the
		// model.
		assertEquals(2525, new MailConfigHandler(new String[] { path }).doLoad().getPort());
	}

	@Test
	public void missingKeyGroupOrModuleReadsAsNull() throws Exception {
		Configuration c = Configuration.initConfiguration(write(
				"<configuration><module name=\"M\"><group name=\"G\"><configValue key=\"k\"></configValue></group></module></configuration>"));
		// An empty element reads as "" while an absent key reads as null; group names match
		// case-sensitively, so "g" does not find "G".
		assertEquals("", c.getModule("M").getConfigValue("G", "k"));
		assertNull(c.getModule("M").getConfigValue("G", "other"));
		assertNull(c.getModule("M").getConfigValue("g", "k"));
		assertNull(c.getModule("M").getGroup("X"));
		assertNull(c.getModule("X"));
	}

	@Test
	public void savedFileReadsBackTheSame() throws Exception {
		// The sub folder does not exist yet, so save must create both the folder and the file.
		String path = new File(tmp.getRoot(), "sub/new.xml").getPath();
		Configuration c = Configuration.initConfiguration(path);
		c.addModule("A").setValue("G1", "spaced", "  a b  ");
		c.getModule("A").setValue("G1", "empty", "");
		// A null value is not written, so valueNames lists only spaced and empty.
		c.getModule("A").setValue("G1", "nil", null);
		// Markup characters have to be escaped on save to come back as "<&>".
		c.getModule("A").setValue("G2", "x", "<&>");
		// A group with no values is still saved and found again.
		c.addModule("B").addGroup("Empty");
		c.save();
		Configuration back = Configuration.initConfiguration(path);
		assertArrayEquals(new String[] { "G1", "G2" }, back.getModule("A").groupNames());
		assertArrayEquals(new String[] { "spaced", "empty" }, back.getModule("A").getGroup("G1").valueNames());
		assertEquals("  a b  ", back.getModule("A").getConfigValue("G1", "spaced"));
		assertEquals("", back.getModule("A").getConfigValue("G1", "empty"));
		assertNull(back.getModule("A").getConfigValue("G1", "nil"));
		assertEquals("<&>", back.getModule("A").getConfigValue("G2", "x"));
		assertNotNull(back.getModule("B").getGroup("Empty"));
		// reload re-reads into the same object
		back.getModule("A").deleteGroup("G2");
		// G2 was deleted only in memory, so reloading brings it back from the file.
		back.reload();
		assertEquals("<&>", back.getModule("A").getConfigValue("G2", "x"));
	}

	/** Merges, group maps and clones are copies: changing them leaves the source as it was. */
	@Test
	public void copiesDoNotShareState() throws Exception {
		Configuration c = Configuration.initConfiguration(write(
				"<configuration><module name=\"M\"><group name=\"G\"><configValue key=\"k\">v</configValue></group>"
						+ "<group name=\"H\"/></module></configuration>"));
		Configuration.Module live = c.getModule("M");
		Configuration.Module merged = new Configuration.Module();
		// Deleting from the merged module leaves live's value, so mergeModule copies the groups.
		merged.mergeModule(live);
		merged.deleteValue("G", "k");
		live.getGroup("G").clone().deleteValue("k");
		live.getGroup("G").toProperties().remove("k");
		assertEquals("v", live.getConfigValue("G", "k"));
		// Groups are removed from live while looping over its getGroups() values without a
		// ConcurrentModificationException, which needs getGroups to return a separate map.
		for (Configuration.Group g : live.getGroups().values()) {
			live.deleteGroup(g.getName());
		}
		assertEquals(0, live.groupNames().length);
	}
}
