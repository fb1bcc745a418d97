/*
 * Checks that Product's version strings, its banners with a line prefix, no prefix or XML comment
 * markers, and its build information agree with each other. Build information is read from the
 * manifest of the jar holding OraLoader, so the second test packs that one class into a temporary
 * jar and loads Product again through an isolated class loader.
 */
package oracle.hadoop.loader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import oracle.hadoop.loader.OraLoader;
import oracle.hadoop.utils.MiscUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProductTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void versionReleaseAndBanners()
  {
    assertEquals("3.3.0", Product.getProductVersion());
    assertEquals("Production", Product.getProductRelease());
    String header = Product.getBannerHeader();
    assertTrue(header.endsWith(" Release 3.3.0 - Production"));
    String copyright = Product.getCopyright();
    // The prefix starts every banner line, blank ones included. A null prefix gives the bare
    // lines, and the XML form wraps those same lines in comment markers.
    assertEquals("# " + header + "\n# \n# " + copyright + "\n# \n", Product.getBanner("# "));
    assertEquals(header + "\n\n" + copyright + "\n\n", Product.getBanner(null));
    assertEquals("<!--\n" + header + "\n\n" + copyright + "\n\n-->\n",
                 Product.getXMLCommentBanner());
  }

  @Test
  public void buildInfoComesFromTheJarHoldingTheLoader() throws Exception
  {
    // Classes loaded from a directory have no manifest.
    assertEquals(MiscUtils.BUILD_INFO_NOT_FOUND, Product.getBuildInfo());

    // Only OraLoader goes into the jar; Product and MiscUtils load from their own places, after it.
    File jar = tmp.newFile("loader.jar");
    Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    mf.getMainAttributes().putValue("Built-Against", "hadoop-x hive-y");
    String entry = OraLoader.class.getName().replace('.', '/') + ".class";
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
         InputStream in = OraLoader.class.getClassLoader().getResourceAsStream(entry))
    {
      out.putNextEntry(new JarEntry(entry));
      // Only the OraLoader class file goes into the jar under its package path, next to a manifest
      // that carries Built-Against.
      in.transferTo(out);
    }
    URL[] urls = { jar.toURI().toURL(),
                   Product.class.getProtectionDomain().getCodeSource().getLocation(),
                   MiscUtils.class.getProtectionDomain().getCodeSource().getLocation() };
    // A null parent means only these URLs and the bootstrap classes are searched, so Product is
    // loaded anew and sees OraLoader in the jar.
    try (URLClassLoader loader = new URLClassLoader(urls, null))
    {
      Class<?> product = loader.loadClass(Product.class.getName());
      // The method is called by reflection because this Product class comes from the other loader
      // and cannot be called as the test's own Product.
      assertEquals("Built-Against: hadoop-x hive-y",
                   product.getMethod("getBuildInfo").invoke(null));
    }
  }
}
