"""Builds what Maven can't: fetches the androidx and material libraries, puts their classes on the class path,
compiles the app's and the libraries' resources with Debian's aapt into the apk that Robolectric loads,
and compiles the libraries' R classes. The app keeps its committed R.java; public.xml pins its ids."""
import glob, os, re, shutil, subprocess, zipfile

LIBS = """androidx.activity:activity:1.8.0 androidx.annotation:annotation-experimental:1.4.0
androidx.appcompat:appcompat:1.7.0 androidx.appcompat:appcompat-resources:1.7.0 androidx.arch.core:core-runtime:2.2.0
androidx.cardview:cardview:1.0.0 androidx.constraintlayout:constraintlayout:2.1.4
androidx.coordinatorlayout:coordinatorlayout:1.1.0 androidx.core:core:1.13.0 androidx.core:core-ktx:1.13.0
androidx.cursoradapter:cursoradapter:1.0.0 androidx.customview:customview:1.1.0 androidx.documentfile:documentfile:1.0.0
androidx.drawerlayout:drawerlayout:1.1.1 androidx.dynamicanimation:dynamicanimation:1.0.0 androidx.emoji2:emoji2:1.3.0
androidx.emoji2:emoji2-views-helper:1.3.0 androidx.fragment:fragment:1.5.4 androidx.interpolator:interpolator:1.0.0
androidx.legacy:legacy-support-core-utils:1.0.0 androidx.lifecycle:lifecycle-livedata:2.6.2
androidx.lifecycle:lifecycle-livedata-core:2.6.2 androidx.lifecycle:lifecycle-process:2.6.2
androidx.lifecycle:lifecycle-runtime:2.6.2 androidx.lifecycle:lifecycle-viewmodel:2.6.2
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2 androidx.loader:loader:1.0.0
androidx.localbroadcastmanager:localbroadcastmanager:1.0.0 androidx.print:print:1.0.0
androidx.profileinstaller:profileinstaller:1.3.1 androidx.recyclerview:recyclerview:1.1.0 androidx.savedstate:savedstate:1.2.1
androidx.startup:startup-runtime:1.1.1 androidx.tracing:tracing:1.0.0 androidx.transition:transition:1.5.0
androidx.vectordrawable:vectordrawable:1.1.0 androidx.vectordrawable:vectordrawable-animated:1.1.0
androidx.versionedparcelable:versionedparcelable:1.1.1 androidx.viewpager:viewpager:1.0.0
androidx.viewpager2:viewpager2:1.0.0 com.google.android.material:material:1.12.0
androidx.annotation:annotation:1.6.0:jar androidx.arch.core:core-common:2.2.0:jar androidx.collection:collection:1.1.0:jar
androidx.concurrent:concurrent-futures:1.1.0:jar androidx.constraintlayout:constraintlayout-core:1.0.4:jar
androidx.lifecycle:lifecycle-common:2.6.2:jar androidx.resourceinspection:resourceinspection-annotation:1.0.1:jar
com.google.errorprone:error_prone_annotations:2.15.0:jar com.google.guava:listenablefuture:1.0:jar
org.jetbrains:annotations:13.0:jar org.jetbrains.kotlinx:kotlinx-coroutines-android:1.6.4:jar
org.jetbrains.kotlinx:kotlinx-coroutines-core-jvm:1.6.4:jar
androidx.test:monitor:1.8.0:aar:test androidx.test.espresso:espresso-idling-resource:3.7.0:aar:test""".split()
TEST = {c.split(":")[1] for c in LIBS if c.endswith(":test")}
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
os.chdir(os.path.dirname(os.path.abspath(__file__)))
T = os.path.abspath("target")

def fetch():
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t[0] if t else 'aar'}</type>"
        "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        for g, a, v, *t in (c.split(":") for c in LIBS))
    os.makedirs(f"{T}/libs", exist_ok=True)
    with open(f"{T}/libs/pom.xml", "w") as f:
        f.write("<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId>"
                f"<version>1</version><dependencies>{deps}</dependencies></project>")
    subprocess.run(["mvn", "-q", "-B", "-f", f"{T}/libs/pom.xml", "dependency:copy-dependencies",
                    f"-DoutputDirectory={T}/libs/files"], check=True)

def unzip(path, into, names=lambda n: True):
    with zipfile.ZipFile(path) as z:
        z.extractall(into, [n for n in z.namelist() if names(n)])

def public_names():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True, check=True).stdout
    return set(re.findall(r"spec resource \S+ android:(\S+): flags=0x40000000", dump))

def rewrite(res, out, public, macros):
    """Copies a library's res/ for aapt 1 and API 29, as ANDROID-BUILD.md says."""
    missing = lambda m: m.group(1) + "/" + m.group(2) not in public
    os.makedirs(out)
    ref = re.compile(r"[@?]android:(\w+)/([\w.]+)")
    for path in glob.glob(f"{res}/*/*"):
        folder = os.path.basename(os.path.dirname(path))
        if any(int(v) > 29 for v in re.findall(r"-v(\d+)", folder)):
            continue
        target = os.path.join(out, folder, os.path.basename(path))
        os.makedirs(os.path.dirname(target), exist_ok=True)
        if not path.endswith(".xml"):
            shutil.copy(path, target)
            continue
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], open(path, encoding="utf-8").read())
        if folder.startswith("values"):
            text = re.sub(r"\s*<macro name=.*?</macro>", "", text, flags=re.S)
            text = re.sub(r"<id name=(\S+?)\s*/>", r'<item type="id" name=\1/>', text)
            text = re.sub(r'<dimen name=("[^"]+")>([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name=\1>\2</item>', text)
            # Core's ColorStateListItem reads android:lStar, which API 29 lacks: it becomes a local float attr.
            text = re.sub(r'<attr [^>]*?name="android:(\w+)"[^>]*?(/>|>.*?</attr>)',
                          lambda m: f'<attr name="android:{m.group(1)}"/>' if "attr/" + m.group(1) in public
                          else f'<attr name="android_{m.group(1)}" format="float"/>', text, flags=re.S)
            text = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>',
                          lambda m: "" if "attr/" + m.group(1) not in public else m.group(0), text)
            text = re.sub(r"\s*<(\w+) [^>]*>[^<]*</\1>", lambda m: "" if any(map(missing, ref.finditer(m.group(0)))) else m.group(0), text)
        else:
            text = text.replace("@id/", "@+id/")
        open(target, "w", encoding="utf-8").write(text)

def main():
    fetch()
    public = public_names()
    aars = sorted(glob.glob(f"{T}/libs/files/*.aar"), key=lambda p: "material" not in p)
    for jar in glob.glob(f"{T}/libs/files/*.jar"):
        unzip(jar, f"{T}/classes", lambda n: n.endswith(".class") or n.endswith(".kotlin_module"))
    macros, packages, res_dirs = {}, [], []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        d, test = f"{T}/libs/aar/{name}", name.rsplit("-", 1)[0] in TEST
        unzip(aar, d)
        for jar in [f"{d}/classes.jar"] + glob.glob(f"{d}/libs/*.jar"):
            if os.path.exists(jar):
                unzip(jar, f"{T}/{'test-classes' if test else 'classes'}", lambda n: not n.startswith("META-INF/versions"))
        if os.path.isdir(f"{d}/res") and not test:
            for values in glob.glob(f"{d}/res/values*/*.xml"):
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(values, encoding="utf-8").read()))
            res_dirs.append(d)
            packages.append(re.search(r'package="([^"]+)"', open(f"{d}/AndroidManifest.xml").read()).group(1))
    shutil.rmtree(f"{T}/res", ignore_errors=True)
    for d in res_dirs:
        rewrite(f"{d}/res", f"{T}/res/{os.path.basename(d)}", public, macros)
    # The app's resources, with the committed R.java's ids pinned for every resource they define.
    shutil.copytree("src/main/res", f"{T}/res/app")
    everything = " ".join(open(p, encoding="utf-8").read() + " " + p for p in glob.glob(f"{T}/res/app/*/*"))
    pins = []
    for kind, body in re.findall(r"static final class (\w+) \{(.*?)\}", open("src/main/java/cc/aldenex/magiccounter/R.java").read(), re.S):
        for name, value in re.findall(r"int (\w+) = (\d+);", body):
            name = name.replace("_", ".") if kind == "style" else name
            if re.search(rf'@\+id/{name}"|name="{re.escape(name)}"|/{name}\.', everything):
                pins.append(f'<public type="{kind}" name="{name}" id="{int(value):#x}"/>')
                if kind == "id":  # aapt 1 checks the pins before it reads the layouts' @+id
                    pins.append(f'<item type="id" name="{name}"/>')
    os.makedirs(f"{T}/res/app/values", exist_ok=True)
    open(f"{T}/res/app/values/public.xml", "w").write("<resources>" + "".join(pins) + "</resources>")
    gen = f"{T}/generated-sources/r"
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
                    "-S", f"{T}/res/app", *[a for d in res_dirs for a in ("-S", f"{T}/res/{os.path.basename(d)}")],
                    "--extra-packages", ":".join(packages), "-I", FRAMEWORK, "-J", gen, "-F", f"{T}/resources.ap_"], check=True)
    os.remove(f"{gen}/cc/aldenex/magiccounter/R.java")
    subprocess.run(["javac", "-nowarn", "-d", f"{T}/classes", *glob.glob(f"{gen}/**/R.java", recursive=True)], check=True)
    os.makedirs(f"{T}/test-classes/com/android/tools", exist_ok=True)
    with open(f"{T}/test-classes/com/android/tools/test_config.properties", "w") as f:
        f.write(f"android_resource_apk={T}/resources.ap_\nandroid_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
                "android_custom_package=cc.aldenex.magiccounter\n")

main()
