/*
 * Build helper run by exec-maven-plugin through the JDK's source launcher (java PrepareAars.java ...).
 * Maven cannot put AARs on a class path and Debian's aapt 1 cannot read every AAR resource, so this
 * program, in generate-sources:
 *  1. unzips each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
 *     target/test-classes); META-INF/services files are concatenated, signatures are skipped;
 *  2. merges src/main/res with every main AAR's res/ into one folder for aapt (the app's own
 *     resources win), fixing what aapt 1 rejects:
 *       - <id name=".."/>                    becomes <item type="id" name=".."/>;
 *       - an attr defined more than once     keeps its first definition (later ones become references);
 *       - android:* attributes, style items and @android:/?android: references unknown to the
 *         framework-res.apk given (API 29)    are dropped; folders for -v30 and later are skipped;
 *       - a resource defined twice in one configuration keeps its first definition;
 *  3. writes the package (from its AndroidManifest.xml) of every AAR with a non-empty R.txt,
 *     colon-separated, for aapt's --extra-packages (AAR jars ship without their R classes);
 *  4. writes target/merged-manifest: the app's manifest plus the activities that the test-only AARs
 *     declare without naming their own resources (ui-test-manifest's ComponentActivity, which
 *     createComposeRule() launches). aapt links it into resources.ap_, from which Robolectric
 *     resolves activities, so a test-only manifest entry must be in it;
 *  5. merges src/main/assets and the AARs' assets.
 * Arguments: mainAars testAars classes testClasses appRes mergedRes appManifest mergedManifest
 *            appAssets mergedAssets extraPackagesFile aapt frameworkRes
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class PrepareAars {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Matches a trailing API qualifier on a folder name: "values-night-v31" gives 31, and
     * mergeResFile skips the folder when that exceeds maxApi.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");
    static final Pattern FW_REF = Pattern.compile("[@?]\\*?android:(?:([a-zA-Z-]+)/)?([A-Za-z0-9_.]+)");
    /**
     * Takes the first package="..." anywhere in the raw manifest text, without parsing the XML.
     */
    static final Pattern PACKAGE = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"");
    static final Set<String> DROPPED_TAGS = Set.of("public", "java-symbol", "macro", "overlayable",
            "staging-public-group", "staging-public-group-final", "public-group");

    /**
     * Set by loadFramework, so loadFramework must run before any resource merge reads it.
     */
    static int maxApi;
    static final Set<String> fwResources = new HashSet<>(); // "type/name"
    /**
     * Attr names that already have a definition, shared by the app and all main AARs in merge
     * order; a later definition of the same name is dropped or reduced to a reference.
     */
    static final Set<String> attrDefined = new HashSet<>();
    /**
     * Keys are "dir|type|name", so "values|string|title" and "values-night|string|title" coexist
     * while a second "values|string|title" is dropped.
     */
    static final Set<String> valueKeys = new HashSet<>();
    /**
     * The key ignores everything after the first dot, so "drawable/icon.png" and
     * "drawable/icon.xml" collide and only the first one written is kept.
     */
    static final Map<String, String> fileKeys = new HashMap<>(); // dir/basename -> written file
    static int fixes;

    public static void main(String[] a) throws Exception {
        // The thirteen arguments are positional and all required; fewer throw
        // ArrayIndexOutOfBoundsException before anything is written.
        Path mainAars = Path.of(a[0]), testAars = Path.of(a[1]);
        Path classes = Path.of(a[2]), testClasses = Path.of(a[3]);
        Path appRes = Path.of(a[4]), mergedRes = Path.of(a[5]);
        Path appManifest = Path.of(a[6]), mergedManifest = Path.of(a[7]);
        Path appAssets = Path.of(a[8]), mergedAssets = Path.of(a[9]);
        Path extraPackagesFile = Path.of(a[10]);
        String aapt = a[11], frameworkRes = a[12];

        // Both lists are sorted by path, so the merge order, and with it which duplicate resource
        // wins, is the same on every run.
        List<Path> mains = aars(mainAars), tests = aars(testAars);
        unpackClasses(mains, classes);
        unpackClasses(tests, testClasses);

        // Must precede the merge, which reads maxApi and fwResources.
        loadFramework(aapt, frameworkRes);
        deleteTree(mergedRes);
        Files.createDirectories(mergedRes);
        // The app is merged before any AAR, so its files claim fileKeys, valueKeys and attrDefined
        // first.
        if (Files.isDirectory(appRes)) mergeDirRes("app", appRes, mergedRes);
        for (Path aar : mains) mergeAarRes(aar, mergedRes);
        for (Path aar : tests) warnIfRes(aar);

        String appPackage = packageOf(Files.readString(appManifest));
        LinkedHashSet<String> pkgs = new LinkedHashSet<>();
        for (Path aar : mains) {
            String rTxt = readEntry(aar, "R.txt");
            if (rTxt == null || rTxt.isBlank()) continue; // no resources, so its classes read no R
            String m = readEntry(aar, "AndroidManifest.xml");
            String p = m == null ? null : packageOf(m);
            // The app's own package is left out, and LinkedHashSet drops repeats while keeping
            // first-seen order.
            if (p != null && !p.equals(appPackage)) pkgs.add(p);
        }
        Files.createDirectories(extraPackagesFile.getParent());
        Files.writeString(extraPackagesFile, String.join(":", pkgs));

        writeMergedManifest(appManifest, tests, mergedManifest, appPackage);

        deleteTree(mergedAssets);
        Files.createDirectories(mergedAssets);
        // AAR assets go first and the app's are copied over them with REPLACE_EXISTING, so the app
        // wins on equal paths, and among AARs the later one in sorted order overwrites the
        // earlier.
        for (Path aar : mains) extractPrefix(aar, "assets/", mergedAssets);
        if (Files.isDirectory(appAssets)) copyTree(appAssets, mergedAssets);

        System.out.printf("PrepareAars: %d main + %d test AARs, %d extra packages, %d resource fixes%n",
                mains.size(), tests.size(), pkgs.size(), fixes);
    }

    // ---------------------------------------------------------------- classes

    static List<Path> aars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // Files.list is not recursive, so AARs in subfolders are not found.
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static void unpackClasses(List<Path> aars, Path out) throws IOException {
        Files.createDirectories(out);
        StringBuilder stampText = new StringBuilder();
        // One "name size" line per AAR, e.g. "lib.aar 12345", in sorted order.
        for (Path aar : aars) stampText.append(aar.getFileName()).append(' ').append(Files.size(aar)).append('\n');
        Path stamp = out.resolve(".aars-unpacked");
        // When the stamp matches the current AAR set, nothing is unpacked and out is left as it
        // is.
        if (Files.exists(stamp) && Files.readString(stamp).equals(stampText.toString())) return;
        // Service files from all jars are collected and written once at the end; TreeMap orders
        // the writes by entry name, while each file's content follows AAR order.
        Map<String, ByteArrayOutputStream> services = new TreeMap<>();
        for (Path aar : aars) {
            try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
                for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        // The nested stream reads the jar straight from the current AAR entry; it
                        // is not closed, because closing it would close zin and end the loop over
                        // the AAR.
                        unpackJar(new ZipInputStream(zin), out, services);
                    }
                }
            }
        }
        for (Map.Entry<String, ByteArrayOutputStream> s : services.entrySet()) {
            Path p = out.resolve(s.getKey());
            Files.createDirectories(p.getParent());
            Files.write(p, s.getValue().toByteArray());
        }
        // Written last, so a run that fails midway leaves no matching stamp and the next run
        // unpacks again.
        Files.writeString(stamp, stampText);
    }

    static void unpackJar(ZipInputStream jar, Path out, Map<String, ByteArrayOutputStream> services) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            // Signature files are matched only directly under META-INF, e.g. META-INF/CERT.RSA;
            // skipped entries are neither written nor merged.
            if (e.isDirectory() || n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF")
                    || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
            byte[] data = jar.readAllBytes();
            if (n.startsWith("META-INF/services/")) {
                // Same-named service files from every jar are appended to one buffer; the newline
                // after each keeps the last line of one from joining the first line of the next.
                ByteArrayOutputStream b = services.computeIfAbsent(n, k -> new ByteArrayOutputStream());
                b.write(data);
                b.write('\n');
                continue;
            }
            // Entry names that resolve outside out throw; a later jar's file at the same path
            // replaces an earlier one.
            Path p = safe(out, n);
            Files.createDirectories(p.getParent());
            Files.write(p, data);
        }
    }

    // ---------------------------------------------------------------- framework

    static void loadFramework(String aapt, String frameworkRes) throws Exception {
        // stderr is merged into the read stream, so aapt cannot block on a full error pipe; error
        // lines simply fail to match.
        Process p = new ProcessBuilder(aapt, "dump", "resources", frameworkRes).redirectErrorStream(true).start();
        // A dump line such as "  resource 0x01010000 android:attr/theme: ..." yields "attr/theme".
        Pattern res = Pattern.compile("^\\s+resource 0x[0-9a-f]+ android:([a-zA-Z-]+)/([^:\\s]+):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = res.matcher(line);
                if (m.find()) fwResources.add(m.group(1) + "/" + m.group(2));
            }
        }
        // A nonzero exit or no matched line stops the build, so later lookups never run against an
        // empty set.
        if (p.waitFor() != 0 || fwResources.isEmpty()) throw new IOException("cannot read " + frameworkRes);
        Process b = new ProcessBuilder(aapt, "dump", "badging", frameworkRes).redirectErrorStream(true).start();
        String badging = new String(b.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        b.waitFor();
        Matcher m = Pattern.compile("sdkVersion:'(\\d+)'").matcher(badging);
        // Falls back to 29 when the badging output has no sdkVersion.
        maxApi = m.find() ? Integer.parseInt(m.group(1)) : 29;
    }

    /**
     * A null type is looked up as attr, the meaning of the "?android:name" form.
     */
    static boolean fwKnown(String type, String name) {
        return fwResources.contains((type == null ? "attr" : type) + "/" + name);
    }

    /** First unknown framework reference in s, or null. */
    static String unknownFwRef(String s) {
        // Strings without "android:", including null, skip the regex.
        if (s == null || s.indexOf("android:") < 0) return null;
        Matcher m = FW_REF.matcher(s);
        while (m.find()) {
            String type = m.group(1);
            // Only the ? form may omit the type, so "?android:foo" is checked as attr/foo.
            if (type == null && s.charAt(m.start()) == '@') continue; // not a reference form
            // Returns the matched text, e.g. "?android:attr/colorX", for the first unknown
            // reference; later ones are not examined.
            if (!fwKnown(type, m.group(2))) return m.group();
        }
        return null;
    }

    // ---------------------------------------------------------------- resources

    static void mergeDirRes(String origin, Path res, Path merged) throws Exception {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path f : files) {
            Path rel = res.relativize(f);
            // Only files exactly one folder deep, as in layout/main.xml, are merged; files at the
            // top of res or deeper are ignored.
            if (rel.getNameCount() != 2) continue;
            mergeResFile(origin, rel.getName(0).toString(), rel.getName(1).toString(), Files.readAllBytes(f), merged);
        }
    }

    static void mergeAarRes(Path aar, Path merged) throws Exception {
        // "my-lib-1.2.aar" gives origin "my_lib_1_2"; it prefixes values file names, so equal
        // names from different AARs do not overwrite each other.
        String origin = aar.getFileName().toString().replaceAll("\\.aar$", "").replaceAll("[^A-Za-z0-9_]", "_");
        try (ZipFile z = new ZipFile(aar.toFile())) {
            List<? extends ZipEntry> entries = z.stream()
                    .filter(e -> !e.isDirectory() && e.getName().startsWith("res/"))
                    .sorted(Comparator.comparing(ZipEntry::getName)).collect(Collectors.toList());
            for (ZipEntry e : entries) {
                String[] parts = e.getName().split("/");
                if (parts.length != 3) continue;
                try (InputStream in = z.getInputStream(e)) {
                    mergeResFile(origin, parts[1], parts[2], in.readAllBytes(), merged);
                }
            }
        }
    }

    static void warnIfRes(Path aar) throws IOException {
        try (ZipFile z = new ZipFile(aar.toFile())) {
            if (z.stream().anyMatch(e -> !e.isDirectory() && e.getName().startsWith("res/") && e.getSize() > 100))
                System.out.println("PrepareAars: note: resources of test-only AAR not merged (Robolectric does not need them): " + aar.getFileName());
        }
    }

    static void mergeResFile(String origin, String dir, String file, byte[] data, Path merged) throws Exception {
        Matcher v = VERSION_QUALIFIER.matcher(dir);
        if (v.find() && Integer.parseInt(v.group(1)) > maxApi) return;
        if (file.startsWith(".")) return;
        Path outDir = merged.resolve(dir);
        // Values files are never skipped whole; duplicates are removed element by element in
        // fixValues, and the origin prefix, e.g. "app_values.xml", keeps each source's file apart.
        if (dir.equals("values") || dir.startsWith("values-")) {
            Document doc = parse(data);
            fixValues(doc, dir, origin);
            Files.createDirectories(outDir);
            write(doc, outDir.resolve(origin + "_" + file));
            return;
        }
        // The base name stops at the first dot, so "bg.9.png" gives "bg".
        String base = file.contains(".") ? file.substring(0, file.indexOf('.')) : file;
        String key = dir + "/" + base;
        if (fileKeys.containsKey(key)) return; // first definition wins (the app's own come first)
        fileKeys.put(key, file);
        Files.createDirectories(outDir);
        // XML under raw folders is never parsed or altered.
        if (file.endsWith(".xml") && !dir.startsWith("raw")) {
            Document doc = parse(data);
            // The DOM is reserialised only when something was removed; otherwise the original
            // bytes are written below.
            if (fixXmlFile(doc.getDocumentElement(), origin + ":" + dir + "/" + file)) {
                write(doc, outDir.resolve(file));
                return;
            }
        }
        Files.write(outDir.resolve(file), data);
    }

    /** Drops android:* attributes and @android: values unknown to the framework in a layout/drawable/color file. */
    static boolean fixXmlFile(Element el, String where) {
        boolean changed = false;
        NamedNodeMap attrs = el.getAttributes();
        // Walks from last to first because removing an attribute shifts the indices of those after
        // it in the live NamedNodeMap.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr at = (Attr) attrs.item(i);
            // An android: attribute the framework lacks is dropped by name; any other attribute is
            // dropped only if its value holds an unknown framework reference.
            boolean drop = ANDROID_NS.equals(at.getNamespaceURI()) && !fwKnown("attr", at.getLocalName());
            String bad = drop ? null : unknownFwRef(at.getValue());
            if (drop || bad != null) {
                el.removeAttributeNode(at);
                fixes++;
                changed = true;
            }
        }
        for (Node c = el.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element) changed |= fixXmlFile((Element) c, where);
        return changed;
    }

    static void fixValues(Document doc, String dir, String origin) {
        Element root = doc.getDocumentElement();
        // A snapshot list, so dropping, renaming or inserting siblings in the loop does not
        // disturb iteration; attrs hoisted later are not reprocessed.
        List<Element> top = children(root);
        for (Element el : top) {
            String tag = el.getTagName();
            if (DROPPED_TAGS.contains(tag)) { drop(el); continue; }
            if (tag.equals("eat-comment") || tag.equals("skip")) continue;
            if (tag.equals("id")) {
                // renameNode may return a different node, so el is reassigned before the type
                // attribute is set.
                el = (Element) doc.renameNode(el, null, "item");
                el.setAttribute("type", "id");
                tag = "item";
                fixes++;
            }
            String name = el.getAttribute("name");
            if (tag.equals("attr")) {
                // A top-level attr named android:… is always dropped, and a second top-level attr
                // of a name is dropped whether or not it has a format.
                if (name.startsWith("android:") || !attrDefined.add(name)) drop(el);
                continue;
            }
            // Tags mapped to one type share a key, so a string-array and an integer-array of the
            // same name count as duplicates.
            String type = switch (tag) {
                case "item" -> el.getAttribute("type");
                case "string-array", "integer-array", "array" -> "array";
                case "declare-styleable" -> "styleable";
                default -> tag;
            };
            // A dropped duplicate styleable first hands any attr definitions not yet recorded to
            // hoistAttrDefinitions.
            if (!valueKeys.add(dir + "|" + type + "|" + name)) {
                if (type.equals("styleable")) hoistAttrDefinitions(el);
                drop(el);
                continue;
            }
            if (type.equals("styleable")) {
                for (Element at : children(el)) {
                    if (!at.getTagName().equals("attr")) continue;
                    String an = at.getAttribute("name");
                    // substring(8) strips the "android:" prefix; the attr stays only if the
                    // framework has it.
                    if (an.startsWith("android:")) {
                        if (!fwKnown("attr", an.substring(8))) drop(at);
                    } else if (at.hasAttribute("format") || !children(at).isEmpty()) {
                        if (!attrDefined.add(an)) {
                            at.removeAttribute("format");
                            for (Element c : children(at)) at.removeChild(c);
                            fixes++;
                        }
                    }
                }
                continue;
            }
            if (type.equals("style")) {
                // A style whose parent is an unknown framework style is dropped with all its
                // items.
                if (unknownFwRef(el.getAttribute("parent")) != null) { drop(el); continue; }
                for (Element item : children(el)) {
                    String in = item.getAttribute("name");
                    // Single items are dropped when they name an unknown android: attr or refer to
                    // an unknown framework resource; the style itself stays.
                    if ((in.startsWith("android:") && !fwKnown("attr", in.substring(8)))
                            || unknownFwRef(item.getTextContent()) != null) drop(item);
                }
                continue;
            }
            // Any other value, such as a color or dimen, is dropped when its text holds an unknown
            // framework reference.
            if (unknownFwRef(el.getTextContent()) != null) drop(el);
        }
    }

    /** A duplicate styleable is dropped; attrs that only it defines must survive as top-level attrs. */
    static void hoistAttrDefinitions(Element styleable) {
        for (Element at : children(styleable)) {
            String an = at.getAttribute("name");
            if (!at.getTagName().equals("attr") || an.startsWith("android:")) continue;
            // Only attrs not yet in attrDefined are copied, and add records them, so each hoisted
            // definition appears once, just before the styleable about to be removed.
            if ((at.hasAttribute("format") || !children(at).isEmpty()) && attrDefined.add(an)) {
                Node copy = at.cloneNode(true);
                styleable.getParentNode().insertBefore(copy, styleable);
            }
        }
    }

    static void drop(Element el) {
        el.getParentNode().removeChild(el);
        fixes++;
    }

    /**
     * Returns a new list of element children only, so callers may remove nodes while iterating it.
     */
    static List<Element> children(Element el) {
        List<Element> out = new ArrayList<>();
        for (Node c = el.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element) out.add((Element) c);
        return out;
    }

    // ---------------------------------------------------------------- manifest, assets

    static String packageOf(String manifest) {
        Matcher m = PACKAGE.matcher(manifest);
        return m.find() ? m.group(1) : null;
    }

    static void writeMergedManifest(Path appManifest, List<Path> testAars, Path out, String appPackage) throws Exception {
        Document doc = parse(Files.readAllBytes(appManifest));
        Element app = (Element) doc.getElementsByTagName("application").item(0);
        Set<String> declared = new HashSet<>();
        // Seeds the set with each existing child's android:name, so an activity already declared
        // by the app or an earlier test AAR is not added again.
        for (Element c : children(app)) declared.add(c.getAttributeNS(ANDROID_NS, "name"));
        for (Path aar : testAars) {
            String m = readEntry(aar, "AndroidManifest.xml");
            if (m == null) continue;
            Document lib = parse(m.getBytes(StandardCharsets.UTF_8));
            NodeList apps = lib.getElementsByTagName("application");
            if (apps.getLength() == 0) continue;
            for (Element c : children((Element) apps.item(0))) {
                String name = c.getAttributeNS(ANDROID_NS, "name");
                // Only activities qualify, and only if neither they nor their children name the
                // AAR's own resources and their name is new.
                if (!c.getTagName().equals("activity") || referencesLibResources(c) || !declared.add(name)) continue;
                // importNode deep-copies the element into the app's document, which appendChild
                // requires.
                Element imported = (Element) doc.importNode(c, true);
                stripToolsAndPlaceholders(imported, appPackage);
                app.appendChild(imported);
            }
        }
        Files.createDirectories(out.getParent());
        write(doc, out);
    }

    /** Activities that name the test AAR's own resources (its res/ is not merged) are left out. */
    static boolean referencesLibResources(Element el) {
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            String v = attrs.item(i).getNodeValue();
            // Any value starting with @ but not @android:, e.g. android:theme="@style/Lib",
            // counts; the check recurses into every descendant.
            if (v.startsWith("@") && !v.startsWith("@android:")) return true;
        }
        for (Element c : children(el)) if (referencesLibResources(c)) return true;
        return false;
    }

    static void stripToolsAndPlaceholders(Element el, String appPackage) {
        NamedNodeMap attrs = el.getAttributes();
        // Walks backward so removing a tools: attribute does not skip the next; other values get
        // ${applicationId} replaced, e.g. "${applicationId}.provider" becomes the app package plus
        // ".provider".
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr at = (Attr) attrs.item(i);
            if ("http://schemas.android.com/tools".equals(at.getNamespaceURI())) el.removeAttributeNode(at);
            else at.setValue(at.getValue().replace("${applicationId}", appPackage));
        }
        for (Element c : children(el)) stripToolsAndPlaceholders(c, appPackage);
    }

    static void extractPrefix(Path aar, String prefix, Path out) throws IOException {
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                if (e.isDirectory() || !e.getName().startsWith(prefix)) continue;
                // The prefix is cut, so "assets/fonts/a.ttf" lands at out/fonts/a.ttf; names
                // resolving outside out throw.
                Path p = safe(out, e.getName().substring(prefix.length()));
                Files.createDirectories(p.getParent());
                try (InputStream in = z.getInputStream(e)) {
                    Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    static String readEntry(Path zip, String name) throws IOException {
        try (ZipFile z = new ZipFile(zip.toFile())) {
            ZipEntry e = z.getEntry(name);
            // A missing entry gives null; otherwise the whole entry is decoded as UTF-8.
            if (e == null) return null;
            try (InputStream in = z.getInputStream(e)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    static Document parse(byte[] data) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getNamespaceURI, getLocalName and getAttributeNS with
        // ANDROID_NS would not match the android: attributes.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    static void write(Document doc, Path out) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        try (OutputStream os = Files.newOutputStream(out)) {
            t.transform(new DOMSource(doc), new StreamResult(os));
        }
    }

    static Path safe(Path root, String name) throws IOException {
        Path p = root.resolve(name).normalize();
        // After normalising, "../x" lies above root and fails startsWith, so it throws instead of
        // writing outside root.
        if (!p.startsWith(root.normalize())) throw new IOException("bad entry " + name);
        return p;
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                // Files.walk visits a directory before its contents, so each folder exists before
                // its files are copied; toString lets from and to lie on different file systems.
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse path order puts each child before its parent, so every directory is empty
            // when deleted.
            for (Path q : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(q);
        }
    }
}
