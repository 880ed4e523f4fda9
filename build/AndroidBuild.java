// The Android part of the Maven build (generate-sources), what AGP would do: unpacks the AARs,
// merges the manifests, compiles the resources with Debian's aapt, writes the R classes,
// the view bindings and Robolectric's test_config.properties.
// Run: java build/AndroidBuild.java <basedir> <build dir> <android-all jar>
import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Works as a single-file program whose four static paths are set by main before anything else
 * runs. main calls resources and then bindings. resources compares a fingerprint of every input
 * with the stored one and returns early when they match. Otherwise it clears its outputs and
 * rebuilds them in numbered steps, each feeding files in the work folder to the next: unpacked
 * AARs, the merged manifest, rewritten library res, a small supplementary android package, the
 * aapt run and the per-library R classes. bindings runs on every call and writes one class per
 * layout name, rewriting a file only when its text differs.
 */
public class AndroidBuild {
    /**
     * Android XML namespace used with getAttributeNS; it only matches because parse builds
     * namespace-aware documents.
     */
    static final String NS = "http://schemas.android.com/apk/res/android";
    /**
     * Framework resource package passed to aapt with -I, dumped in step 4 to learn which attr and
     * colour names it already has, and part of the fingerprint.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Set once by main and read by resources, bindings and their helpers, so main must assign them
     * before calling either.
     */
    static Path base, out, gen, work;

    /**
     * Arguments are positional: project base, build output folder, android-all jar; a missing one
     * fails with an index error.
     */
    public static void main(String[] args) throws Exception {
        base = Path.of(args[0]);
        out = Path.of(args[1]);
        gen = out.resolve("generated-sources/android");
        work = out.resolve("android");
        resources(Path.of(args[2]));
        // Runs even when resources returns early as up to date; bindings takes the package from
        // the source manifest, not the merged one.
        bindings(parse(base.resolve("src/main/AndroidManifest.xml")).getDocumentElement().getAttribute("package"));
    }

    // Resources and all that comes from them, redone only when an input changed
    static void resources(Path androidAll) throws Exception {
        List<Path> aars = new ArrayList<>();
        // The AAR list is one line of paths joined by the platform path separator, so on Unix
        // "a.aar:b.aar" gives two entries.
        for (String aar : Files.readString(gen.resolve("aars.txt")).trim().split(File.pathSeparator)) aars.add(Path.of(aar));
        List<Path> inputs = new ArrayList<>(aars);
        // The build script itself counts as an input, so editing it forces a full rebuild.
        inputs.addAll(List.of(androidAll, Path.of(FRAMEWORK), base.resolve("build/AndroidBuild.java")));
        inputs.addAll(files(base.resolve("src/main/res")));
        inputs.addAll(files(base.resolve("src/main/assets")));
        inputs.add(base.resolve("src/main/AndroidManifest.xml"));
        StringBuilder fingerprint = new StringBuilder();
        // One line per input with path, size and modification time; a touched file, a resized
        // file, or an added or removed res or assets file changes the text.
        for (Path p : inputs) fingerprint.append(p).append(' ').append(Files.size(p)).append(' ').append(Files.getLastModifiedTime(p)).append('\n');
        Path fingerprintFile = work.resolve("fingerprint");
        // The fingerprint lives inside work and is written only at step 7. Because delete(work)
        // also removes it, a run that fails partway leaves none, and the next run starts over.
        if (Files.exists(fingerprintFile) && Files.readString(fingerprintFile).contentEquals(fingerprint)) {
            System.out.println("Android resources up to date");
            return;
        }
        delete(work);
        delete(gen.resolve("java"));
        delete(gen.resolve("test-resources"));

        // 1. AARs: their classes go to target/classes, the rest is read from their folders
        List<Path> libs = new ArrayList<>();
        for (Path aar : aars) {
            Path dir = work.resolve("aar").resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
            unzip(aar, dir);
            libs.add(dir);
            for (Path jar : files(dir)) {
                String name = dir.relativize(jar).toString();
                // Only the top-level classes.jar and jars directly under libs/ are extracted into
                // the classes folder; other jars stay in the unpacked AAR.
                if (name.equals("classes.jar") || name.matches("libs/[^/]+\\.jar")) unzip(jar, out.resolve("classes"));
            }
        }

        // 2. merged manifest
        Document manifest = parse(base.resolve("src/main/AndroidManifest.xml"));
        Element root = manifest.getDocumentElement();
        String pkg = root.getAttribute("package");
        Element application = child(root, "application");
        for (Path lib : libs) {
            Element libRoot = parse(lib.resolve("AndroidManifest.xml")).getDocumentElement();
            String libPkg = libRoot.getAttribute("package");
            // Library permissions are merged into the manifest root, and library components and
            // meta-data into application.
            merge(libRoot, root, libPkg, Set.of("uses-permission", "permission"));
            Element libApplication = child(libRoot, "application");
            if (libApplication != null)
                merge(libApplication, application, libPkg, Set.of("activity", "service", "receiver", "provider", "meta-data"));
        }
        StringWriter merged = new StringWriter();
        // An identity transformer serialises the edited DOM back to text.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(manifest), new StreamResult(merged));
        Path mergedManifest = work.resolve("AndroidManifest.xml");
        // ${applicationId} placeholders, which can arrive with library elements, become the app
        // package.
        Files.writeString(mergedManifest, merged.toString().replace("${applicationId}", pkg));

        // 3. library res rewritten for aapt v1; every id declared up front; assets merged
        Map<String, String> macros = new HashMap<>();
        // Collects <macro> definitions from every library's values folders into one map. A name
        // defined twice keeps the value from the later file in library and sorted-path order.
        Pattern macro = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path lib : libs)
            for (Path f : files(lib.resolve("res")))
                if (f.getParent().getFileName().toString().startsWith("values"))
                    for (Matcher m = macro.matcher(Files.readString(f)); m.find(); ) macros.put(m.group(1), m.group(2));
        // TreeSet keeps ids.xml sorted and free of duplicates from run to run.
        Set<String> ids = new TreeSet<>();
        // Matches both @id/ and @+id/ references, including dotted names, so "@+id/btn_next" gives
        // btn_next; "@android:id/..." does not match, so framework ids are never declared.
        Pattern id = Pattern.compile("@\\+?id/([\\w.]+)");
        for (Path f : files(base.resolve("src/main/res")))
            if (f.toString().endsWith(".xml")) for (Matcher m = id.matcher(Files.readString(f)); m.find(); ) ids.add(m.group(1));
        // --output-text-symbols writes R.txt into work, which step 5 reads. -I fw-ext.apk names
        // the package built in step 4, so this list must run after step 4. Library and id folders
        // are appended as further -S entries after the app's res.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", mergedManifest.toString(), "-J", gen.resolve("java").toString(), "--output-text-symbols", work.toString(),
                "-F", work.resolve("resources.ap_").toString(), "-I", work.resolve("fw-ext.apk").toString(), "-I", FRAMEWORK,
                "-S", base.resolve("src/main/res").toString()));
        for (Path lib : libs) {
            Path assets = lib.resolve("assets");
            // Library assets are flattened into one folder, where a later library overwrites an
            // earlier one's same-named file. App assets are copied last (below), so they win.
            for (Path f : files(assets)) copy(f, work.resolve("assets").resolve(assets.relativize(f).toString()));
            Path res = lib.resolve("res");
            // A library without a res folder contributes only its assets.
            if (!Files.isDirectory(res)) continue;
            // Each library's res gets its own folder, work/res/<library folder>, passed to aapt as
            // a separate -S.
            Path to = work.resolve("res").resolve(lib.getFileName());
            for (Path f : files(res)) {
                Path target = to.resolve(res.relativize(f).toString());
                // Non-XML files such as images and fonts are copied unchanged.
                if (!f.toString().endsWith(".xml")) {
                    copy(f, target);
                    continue;
                }
                String text = Files.readString(f);
                // Ids are collected from the original text, before the rewrites below.
                for (Matcher m = id.matcher(text); m.find(); ) ids.add(m.group(1));
                // Macro definitions are removed and each @macro/name reference is replaced by the
                // collected value.
                text = macro.matcher(text).replaceAll("");
                text = Pattern.compile("@macro/(\\w+)").matcher(text).replaceAll(m -> Matcher.quoteReplacement(macros.get(m.group(1))));
                // Example: <dimen name="half">50%</dimen> becomes <item type="dimen"
                // format="fraction" name="half">50%</item>; <id name=…> and <font name=…> become
                // typed <item> elements.
                text = text.replaceAll("<id name=", "<item type=\"id\" name=").replaceAll("<font name=", "<item type=\"font\" name=")
                        .replaceAll("<dimen name=\"(\\w+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                // Only <attr> tags naming an android: attribute lose their format, so <attr
                // name="android:textColor" format="color"/> becomes <attr
                // name="android:textColor"/>.
                text = Pattern.compile("<attr [^>]*name=\"android:[^>]*>").matcher(text)
                        .replaceAll(m -> Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                Files.createDirectories(target.getParent());
                Files.writeString(target, text);
            }
            aapt.addAll(List.of("-S", to.toString()));
        }
        for (Path f : files(base.resolve("src/main/assets")))
            copy(f, work.resolve("assets").resolve(base.resolve("src/main/assets").relativize(f).toString()));
        // -A is added only when some library or the app supplied assets.
        if (Files.isDirectory(work.resolve("assets"))) aapt.addAll(List.of("-A", work.resolve("assets").toString()));
        // Declares each id found in the app's XML or any library XML once, so every @id reference
        // has a declaration in this extra res folder.
        write(work.resolve("res/ids/values/ids.xml"), "<resources>\n"
                + ids.stream().map(n -> "  <item type=\"id\" name=\"" + n + "\"/>\n").collect(Collectors.joining()) + "</resources>\n");
        aapt.addAll(List.of("-S", work.resolve("res/ids").toString()));

        // 4. a tiny `android` package with the attrs and colours newer than API 29, at their API 35 ids
        Set<String> known = new HashSet<>();
        // Parses the framework dump: a line with "spec resource 0x… android:attr/foo:" adds
        // "attr/foo". run throws if aapt exits non-zero.
        for (Matcher m = Pattern.compile("spec resource 0x\\w+ android:(\\w+/\\w+):").matcher(run(List.of("aapt", "dump", "resources", FRAMEWORK))); m.find(); )
            known.add(m.group(1));
        StringBuilder values = new StringBuilder("<resources>\n"), publics = new StringBuilder("<resources>\n");
        // Null parent loader, so android.R is loaded only from the android-all jar and not from
        // this JVM's classpath.
        try (URLClassLoader android = new URLClassLoader(new URL[] {androidAll.toUri().toURL()}, null)) {
            for (String type : List.of("attr", "color"))
                for (java.lang.reflect.Field f : android.loadClass("android.R$" + type).getFields()) {
                    int resId = f.getInt(null);   // flagged APIs sit in other type ids: left out
                    // Keeps names the framework lacks whose id has the expected upper half; for
                    // example 0x01060080 >>> 16 is 0x0106, so it is kept as a colour but skipped
                    // as an attr.
                    if (known.contains(type + "/" + f.getName()) || resId >>> 16 != (type.equals("attr") ? 0x0101 : 0x0106)) continue;
                    // Attrs are declared without a format, except lStar, which is declared as
                    // float; colours get a fixed black value.
                    values.append(type.equals("attr") ? "  <attr name=\"" + f.getName() + (f.getName().equals("lStar") ? "\" format=\"float" : "") + "\"/>\n"
                            : "  <color name=\"" + f.getName() + "\">#000000</color>\n");
                    // public.xml pins each name to its id from android.R, written as eight hex
                    // digits, for example 0x01010580.
                    publics.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, f.getName(), resId));
                }
        }
        write(work.resolve("fw-ext/res/values/values.xml"), values + "</resources>\n");
        write(work.resolve("fw-ext/res/values/public.xml"), publics + "</resources>\n");
        // The manifest's package is "android", so these resources carry that package's names; -x
        // below lets them take the 0x01 ids pinned in public.xml.
        write(work.resolve("fw-ext/AndroidManifest.xml"), "<manifest package=\"android\"/>\n");
        run(List.of("aapt", "package", "-f", "-x", "-M", work.resolve("fw-ext/AndroidManifest.xml").toString(),
                "-S", work.resolve("fw-ext/res").toString(), "-F", work.resolve("fw-ext.apk").toString()));

        // 5. resources.ap_ and net.midemex.R, then each library's R from its R.txt with the final ids
        Files.createDirectories(gen.resolve("java"));
        // Builds resources.ap_, the app's R.java and R.txt in one run; any aapt failure stops the
        // build here.
        run(aapt);
        Map<String, String> finalIds = new HashMap<>();
        // An R.txt line splits into java type, resource type, name and value. For example "int
        // string app_name 0x7f0e0001" maps "string app_name" to 0x7f0e0001. A styleable line keeps
        // its whole "{ … }" list as the value because of the limit of 4.
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            finalIds.put(p[1] + " " + p[2], p[3]);
        }
        // Package, then resource type, then field lines; the tree collections sort everything, and
        // the set drops identical lines.
        Map<String, Map<String, Set<String>>> rClasses = new TreeMap<>();
        for (Path lib : libs) {
            Path rTxt = lib.resolve("R.txt");
            // A library without R.txt gets no R class.
            if (!Files.exists(rTxt)) continue;
            // Package taken from the library's own manifest.
            String libPkg = parse(lib.resolve("AndroidManifest.xml")).getDocumentElement().getAttribute("package");
            for (String line : Files.readAllLines(rTxt)) {
                String[] p = line.split(" ", 4);
                // The value is the app's final id rather than the library's own; a line with fewer
                // than four parts is skipped.
                String value = p.length == 4 ? finalIds.get(p[1] + " " + p[2]) : null;
                if (value == null) continue; // a symbol the library declares but nothing links
                // Libraries that share a package merge into one R class.
                rClasses.computeIfAbsent(libPkg, k -> new TreeMap<>()).computeIfAbsent(p[1], k -> new TreeSet<>())
                        .add("    public static final " + p[0] + " " + p[2] + " = " + value + ";\n");
            }
        }
        // One R.java per package, for example a/b/R.java for package a.b, with a nested class per
        // resource type.
        rClasses.forEach((libPkg, types) -> {
            StringBuilder java = new StringBuilder("package " + libPkg + ";\n\npublic final class R {\n");
            types.forEach((type, fields) -> java.append("  public static final class ").append(type).append(" {\n")
                    .append(String.join("", fields)).append("  }\n"));
            write(gen.resolve("java/" + libPkg.replace('.', '/') + "/R.java"), java + "}\n");
        });

        // 6. Robolectric's config
        write(gen.resolve("test-resources/com/android/tools/test_config.properties"),
                "android_merged_manifest=" + mergedManifest + "\nandroid_resource_apk=" + work.resolve("resources.ap_")
                + "\nandroid_custom_package=" + pkg + "\n");
        // Written last, so only a run that reached this point counts as up to date next time.
        Files.writeString(fingerprintFile, fingerprint);   // 7.
        System.out.println("Android resources: " + libs.size() + " AARs, " + rClasses.size() + " library R classes");
    }

    // AGP's view binding: one class per layout, a field per view with an id (the union over layout-* variants).
    static void bindings(String pkg) throws Exception {
        // Groups files by name across layout and layout-* folders. Example: layout/a.xml and
        // layout-land/a.xml give key "a" with two variants. Sorted paths put the plain layout
        // folder first, so variants.get(0) decides the root type and merge.
        Map<String, List<Element>> layouts = new TreeMap<>();
        for (Path f : files(base.resolve("src/main/res")))
            if (f.getParent().getFileName().toString().matches("layout(-.*)?") && f.toString().endsWith(".xml"))
                layouts.computeIfAbsent(f.getFileName().toString().replace(".xml", ""), k -> new ArrayList<>()).add(parse(f).getDocumentElement());
        // Bindings go under bindings/<package path>/databinding in the generated sources.
        Path dir = gen.resolve("bindings/" + pkg.replace('.', '/') + "/databinding");
        // A layout named activity_main expects ActivityMainBinding.java; any other file in the
        // folder is stale and deleted.
        Set<String> classes = layouts.keySet().stream().map(n -> camel(n, true) + "Binding.java").collect(Collectors.toSet());
        for (Path f : files(dir)) if (!classes.contains(f.getFileName().toString())) Files.delete(f);
        for (var layout : layouts.entrySet()) {
            String name = layout.getKey(), cls = camel(name, true) + "Binding";
            List<Element> variants = layout.getValue();
            boolean merge = variants.get(0).getTagName().equals("merge");
            String rootType = merge ? "View" : type(variants.get(0));
            // fields keeps declaration order as ids are first met; ids and includes map each field
            // to its R reference and included layout.
            Map<String, String> fields = new LinkedHashMap<>(), ids = new HashMap<>(), includes = new HashMap<>();
            Set<String> roots = new HashSet<>();
            Map<String, Integer> seen = new HashMap<>();
            for (Element variant : variants) {
                // here counts a field once per variant, so seen holds the number of variants that
                // contain it.
                Set<String> here = new HashSet<>();
                for (Element e : descendants(variant)) {
                    // Everything through the last slash is dropped, so "@+id/btn_next" and
                    // "@android:id/list" give btn_next and list.
                    String id = e.getAttributeNS(NS, "id"), idName = id.replaceFirst(".*/", "");
                    // Elements without an id and fragment tags get no field.
                    if (id.isEmpty() || e.getTagName().equals("fragment")) continue;
                    String field = camel(idName, false), type = type(e);
                    // A field typed differently across variants falls back to View; for example,
                    // TextView in one and Button in another gives View.
                    fields.merge(field, type, (a, b) -> a.equals(b) ? a : "View");
                    // Ids written as @android:id/ refer to the framework's android.R.id, all
                    // others to the app's R.id.
                    ids.put(field, (id.startsWith("@android:") ? "android.R.id." : "R.id.") + idName);
                    if (e.getTagName().equals("include")) includes.put(field, e.getAttribute("layout").replace("@layout/", ""));
                    if (here.add(field)) seen.merge(field, 1, Integer::sum);
                    // descendants lists the variant's own element first, so an id on the layout
                    // root lands here.
                    if (e == variant) roots.add(field);
                }
            }
            StringBuilder j = new StringBuilder("package " + pkg + ".databinding;\n\n"
                    + "import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n"
                    + "import androidx.viewbinding.ViewBinding;\nimport " + pkg + ".R;\n\n"
                    + "public final class " + cls + " implements ViewBinding {\n  private final " + rootType + " rootView;\n");
            fields.forEach((f, t) -> j.append("  public final ").append(t).append(" ").append(f).append(";\n"));
            j.append("\n  private ").append(cls).append("(View root) {\n    rootView = (").append(rootType).append(") root;\n");
            fields.forEach((f, t) -> {
                // find, which throws when the view is absent, is used only when every variant has
                // the id. Example: with two variants and the id in one, seen is 1, so plain
                // findViewById may leave the field null.
                String find = (seen.get(f) == variants.size() ? "find(root, " : "root.findViewById(") + ids.get(f) + ")";
                if (roots.contains(f)) find = "(" + t + ") root";   // an <include> may give the root another id
                else if (includes.containsKey(f))   // an included <merge> has no view of its own
                    find = t + ".bind(" + (layouts.get(includes.get(f)).get(0).getTagName().equals("merge") ? "root" : find) + ")";
                j.append("    ").append(f).append(" = ").append(find).append(";\n");
            });
            // getRoot returns the layout's root type, or View for a merge layout.
            j.append("  }\n\n  @Override\n  public ").append(rootType).append(" getRoot() {\n    return rootView;\n  }\n\n");
            // A merge layout needs a parent to inflate into and binds to that parent.
            if (merge) {
                j.append("  public static ").append(cls).append(" inflate(LayoutInflater inflater, ViewGroup parent) {\n")
                        .append("    if (parent == null) throw new NullPointerException(\"parent\");\n")
                        .append("    inflater.inflate(R.layout.").append(name).append(", parent);\n    return bind(parent);\n  }\n\n");
            } else {
                // Other layouts inflate detached and are added to the parent only when
                // attachToParent is true.
                j.append("  public static ").append(cls).append(" inflate(LayoutInflater inflater) {\n    return inflate(inflater, null, false);\n  }\n\n")
                        .append("  public static ").append(cls).append(" inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {\n")
                        .append("    View root = inflater.inflate(R.layout.").append(name).append(", parent, false);\n")
                        .append("    if (attachToParent) parent.addView(root);\n    return bind(root);\n  }\n\n");
            }
            j.append("  public static ").append(cls).append(" bind(View rootView) {\n    return new ").append(cls).append("(rootView);\n  }\n\n")
                    .append("  private static <T extends View> T find(View root, int id) {\n    T view = root.findViewById(id);\n")
                    .append("    if (view == null) throw new NullPointerException(\"Missing required view with ID: \" + root.getResources().getResourceName(id));\n")
                    .append("    return view;\n  }\n}\n");
            Path file = dir.resolve(cls + ".java");
            // Rewrites only changed bindings, so unchanged files keep their content and
            // modification time.
            if (!Files.exists(file) || !Files.readString(file).contentEquals(j)) write(file, j.toString());
        }
    }

    // The field's type: the binding of an <include>, else the view class its tag names
    static String type(Element e) {
        String tag = e.getTagName();
        // Example: layout="@layout/toolbar_main" gives ToolbarMainBinding.
        if (tag.equals("include")) return camel(e.getAttribute("layout").replace("@layout/", ""), true) + "Binding";
        // A <view> tag uses its class attribute, else plain View.
        if (tag.equals("view")) return e.hasAttribute("class") ? e.getAttribute("class") : "View";
        // Fully qualified tags such as androidx.recyclerview.widget.RecyclerView are used as
        // written.
        if (tag.contains(".")) return tag;
        if (Set.of("View", "ViewGroup", "ViewStub", "SurfaceView", "TextureView").contains(tag)) return "android.view." + tag;
        // Any other tag is taken from android.widget, so Button gives android.widget.Button;
        // WebView comes from android.webkit.
        return (tag.equals("WebView") ? "android.webkit." : "android.widget.") + tag;
    }

    // btn_main_next and btnMainNext give btnMainNext; a class name also capitalises its first part
    static String camel(String name, boolean cls) {
        // Splits on underscores and skips empty parts. Only each part's first letter is raised and
        // the rest is kept, so "_a__b" gives "aB", or "AB" for a class.
        StringBuilder s = new StringBuilder();
        for (String part : name.split("_"))
            if (!part.isEmpty()) s.append(s.length() > 0 || cls ? Character.toUpperCase(part.charAt(0)) + part.substring(1) : part);
        return s.toString();
    }

    // Adds the library's elements of these tags unless the app has them (by name); same-named ones get its meta-data
    static void merge(Element from, Element into, String libPkg, Set<String> tags) {
        for (Element e : children(from)) {
            if (!tags.contains(e.getTagName())) continue;
            // The name is read from android:name; the matching and rewriting below use the same
            // attribute.
            String name = e.getAttributeNS(NS, "name");
            if (Set.of("activity", "service", "receiver", "provider").contains(e.getTagName()))
                name = name.startsWith(".") ? libPkg + name : name.contains(".") ? name : libPkg + "." + name;
            Element same = null;
            // When several elements match, the last one wins.
            for (Element c : children(into))
                if (c.getTagName().equals(e.getTagName()) && c.getAttributeNS(NS, "name").equals(name)) same = c;
            if (same != null) {
                // For a matched element only the library's meta-data is merged in, recursing one
                // level.
                merge(e, same, libPkg, Set.of("meta-data"));
                continue;
            }
            // importNode makes a deep copy owned by the app's document before it is appended.
            Element copy = (Element) into.getOwnerDocument().importNode(e, true);
            // Writes the qualified name back, so the copy names its component in full.
            copy.setAttributeNS(NS, "android:name", name);
            into.appendChild(copy);
        }
    }

    static Document parse(Path xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is what lets getAttributeNS(NS, …) find android: attributes.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(xml.toFile());
    }

    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        // Only element children are kept; text and comment nodes are skipped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element c) list.add(c);
        return list;
    }

    static List<Element> descendants(Element e) {
        // Pre-order with the element itself first, which the root check in bindings depends on.
        List<Element> list = new ArrayList<>(List.of(e));
        for (Element c : children(e)) list.addAll(descendants(c));
        return list;
    }

    static Element child(Element e, String tag) {
        // First direct child with the tag, or null when there is none.
        return children(e).stream().filter(c -> c.getTagName().equals(tag)).findFirst().orElse(null);
    }

    static String run(List<String> command) throws Exception {
        // Error output is merged into standard output, and all output is read before waitFor, so
        // the child cannot stall on a full pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)   // less aapt's flood of warnings about the two framework packages
            throw new IllegalStateException(String.join(" ", command) + " failed:\n" + output.replaceAll("(?m)^.*ResourceType W.*\n", ""));
        return output;
    }

    static List<Path> files(Path dir) throws Exception {
        // A missing folder gives an empty list; sorted paths keep the fingerprint, merge order and
        // outputs stable between runs.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).sorted().toList();
        }
    }

    static void unzip(Path zip, Path dir) throws Exception {
        try (ZipFile z = new ZipFile(zip.toFile())) {
            for (var entry : Collections.list(z.entries())) {
                // Directory entries are skipped; the parent folders of each file are created as
                // needed, and existing files are overwritten.
                if (entry.isDirectory()) continue;
                Path target = dir.resolve(entry.getName());
                Files.createDirectories(target.getParent());
                Files.copy(z.getInputStream(entry), target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copy(Path from, Path to) throws Exception {
        Files.createDirectories(to.getParent());
        // COPY_ATTRIBUTES keeps modification times, so copies look the same as their sources.
        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Wraps checked exceptions so it can be called from the lambdas of forEach.
     */
    static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void delete(Path dir) throws Exception {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order deletes children before the folders that hold them.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
