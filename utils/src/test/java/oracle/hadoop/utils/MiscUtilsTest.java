/*
 * Checks MiscUtils: quoting and unquoting, hex parsing and printing, duration formatting, left
 * padding, and reading build attributes from the manifest of the jar a class was loaded from. The
 * manifest case writes a jar holding a copy of MiscUtils and loads it apart from the test class
 * path.
 */
package oracle.hadoop.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MiscUtilsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void quoting()
  {
    assertEquals("'ab'", MiscUtils.enquoteSingle("ab"));
    assertEquals("ab", MiscUtils.unquoteSingle("'ab'"));
    assertEquals("\"ab\"", MiscUtils.enquoteDouble("ab"));
    // Only one layer of quotes comes off, so ''x'' becomes 'x'.
    assertEquals("'x'", MiscUtils.unquoteSingle("''x''"));
    assertEquals("", MiscUtils.unquoteDouble("\"\""));
    // A lone quote is not quoted (isQuoted needs an opening and a closing one), so it comes back
    // unchanged.
    assertEquals("'", MiscUtils.unquoteSingle("'"));
    assertTrue(MiscUtils.isQuoted("''", '\''));
    assertFalse(MiscUtils.isQuoted("'", '\''));
    assertNull(MiscUtils.unquoteSingle(null));
  }

  @Test
  public void hexConversions()
  {
    // With an odd count of digits, a leading zero nibble is assumed: ABC is read as 0ABC, giving
    // 0x0A, 0xBC.
    assertArrayEquals(new byte[] { 0x0A, (byte)0xBC }, MiscUtils.hexStringToByte("ABC"));
    // Lower-case and upper-case digits are both accepted.
    assertArrayEquals(new byte[] { 0x01, (byte)0xff }, MiscUtils.hexTextToByte(new Text("01fF")));
    // Each byte prints as two digits, so the leading zero of 0x0A is kept.
    assertEquals("0ABC", MiscUtils.toUpperHexString(MiscUtils.hexStringToByte("0abc")));
    assertEquals("C3A9", MiscUtils.toUpperHexString(MiscUtils.hexStringToByte("C3A9")));
  }

  @Test(expected = NumberFormatException.class)
  public void badHexDigitIsRefused()
  {
    MiscUtils.hexStringToByte("0G");
  }

  @Test
  public void formattingAndPadding() throws Exception
  {
    // 90061001 ms is 86400000 + 3600000 + 60000 + 1000 + 1, one of each unit.
    assertEquals("1D:1h:1m:1s:1ms", MiscUtils.formatMilliseconds(90061001L));
    // A negative duration prints as all zeros.
    assertEquals("0D:0h:0m:0s:0ms", MiscUtils.formatMilliseconds(-5));
    assertEquals("007", MiscUtils.lpad("7", 3, '0'));
    // Input already longer than the width is returned whole, not cut.
    assertEquals("1234", MiscUtils.lpad("1234", 3, '0'));
    assertEquals("C3A9", MiscUtils.toUTF8Hex("\u00e9"));
  }

  @Test
  public void manifestLookupFromJar() throws Exception
  {
    // A copy of MiscUtils in a jar whose manifest names the build, loaded apart from the test's
    // class path so that its resource URL is a jar: URL.
    File jar = tmp.newFile("x.jar");
    Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    mf.getMainAttributes().putValue(MiscUtils.BUILD_INFO_PROPERTY, "hadoop-x");
    mf.getMainAttributes().putValue(MiscUtils.REPOSITORY_ID_PROPERTY, "repo-1");
    // The named section must be in the entries before getAttributes can return it to be filled.
    mf.getEntries().put("build", new Attributes());
    mf.getAttributes("build").putValue(MiscUtils.REPOSITORY_ID_PROPERTY, "repo-2");
    String entry = "oracle/hadoop/utils/MiscUtils.class";
    // The manifest given to the constructor is written into the jar ahead of the class entry.
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
         InputStream in = MiscUtils.class.getClassLoader().getResourceAsStream(entry))
    {
      out.putNextEntry(new JarEntry(entry));
      in.transferTo(out);
    }
    try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, null))
    {
      Class<?> inJar = loader.loadClass("oracle.hadoop.utils.MiscUtils");
      assertEquals("Built-Against: hadoop-x", MiscUtils.getBuildInfo(inJar));
      // A null section reads the main attributes; a name absent there gives null in its slot.
      assertArrayEquals(new String[] { "repo-1", null },
        MiscUtils.getInfoFromJar(inJar, null, new String[] { "Repository-Id", "Missing" }));
      // A named section is read on its own, so Repository-Id is repo-2 there.
      assertArrayEquals(new String[] { "repo-2" },
        MiscUtils.getInfoFromJar(inJar, "build", new String[] { "Repository-Id" }));
    }
    // A class from a directory has no manifest.
    assertEquals(MiscUtils.BUILD_INFO_NOT_FOUND, MiscUtils.getBuildInfo(MiscUtilsTest.class));
    assertEquals(MiscUtils.BUILD_INFO_NOT_FOUND, MiscUtils.getBuildInfo(new Object() {}.getClass()));
    // With no manifest, the whole result is null, not an array of nulls.
    assertNull(MiscUtils.getInfoFromJar(MiscUtilsTest.class, null, new String[] { "x" }));
  }
}
