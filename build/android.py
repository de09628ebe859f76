#!/usr/bin/env python3
"""Android build steps that Maven has no plug-in for here (run by exec-maven-plugin in generate-sources).

1. Unzips each AAR's classes (classes.jar, libs/*.jar) into target/classes (test-only AARs into
   target/test-classes), where Maven has them on its class paths.
2. Copies each AAR's res/ under target/library-res/ and changes the copies so that Debian's aapt 1
   (API 29) reads them.
3. Runs aapt once: the resource package target/app.ap_ and every R class, the app's, the frames and
   kuper packages' and each library's, from one resource tree.
4. Writes the test config that Robolectric reads to find that package, the manifest and the assets.
"""
import glob, io, os, re, shutil, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "dev.ralvirex.kuper.app"
PROGRAM_PACKAGES = ["dev.ralvirex.kuper", "dev.ralvirex.frames"]


def unzip_classes(aar, out):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    for entry in jar.namelist():
                        if entry.endswith((".class", ".kotlin_module")):
                            jar.extract(entry, out)


def inline_macros(files):
    macros = {}
    for path in files:
        text = open(path, encoding="utf-8").read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value
    return macros


def patch_values(text, macros):
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
    text = text.replace("<id name=", '<item type="id" name=')
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
    return text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')


def copy_library_res(aar, out):
    """Returns the AAR's package, after copying its res/ to out with aapt 1's changes."""
    with zipfile.ZipFile(aar) as z:
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        for name in z.namelist():
            if name.startswith("res/") and not name.endswith("/"):
                folder = name.split("/")[1]
                if any(int(v) >= 30 for v in re.findall(r"-v(\d+)", folder)):
                    continue
                z.extract(name, out)
    res = os.path.join(out, "res")
    values = glob.glob(os.path.join(res, "values*", "*.xml"))
    macros = inline_macros(values)
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        text = patch_values(text, macros)
        if "/layout" in path:
            text = text.replace('"@id/', '"@+id/')
        open(path, "w", encoding="utf-8").write(text)
    return re.search(r'package="([^"]+)"', manifest).group(1)


def main():
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    packages = []
    library_res = []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        out = os.path.join(TARGET, "library-res", os.path.basename(aar)[:-4])
        stamp = os.path.join(out, "package")
        if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(aar):
            unzip_classes(aar, classes)
            shutil.rmtree(out, ignore_errors=True)
            package = copy_library_res(aar, out)
            os.makedirs(out, exist_ok=True)
            open(stamp, "w").write(package)
        packages.append(open(stamp).read())
        if os.path.isdir(os.path.join(out, "res")):
            library_res += ["-S", os.path.join(out, "res")]
    for aar in glob.glob(os.path.join(TARGET, "test-aars", "*.aar")):
        unzip_classes(aar, test_classes)

    r_dir = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = os.path.join(TARGET, "app.ap_")
    main_dir = os.path.join(ROOT, "src", "main")
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay",
                    "-M", os.path.join(main_dir, "AndroidManifest.xml"),
                    "-S", os.path.join(main_dir, "res"), *library_res,
                    "-A", os.path.join(main_dir, "assets"), "-I", FRAMEWORK, "-J", r_dir,
                    "--extra-packages", ":".join(PROGRAM_PACKAGES + sorted(set(packages))),
                    "-F", apk], check=True)

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={os.path.join(main_dir, 'AndroidManifest.xml')}\n"
                f"android_resource_apk={apk}\n"
                f"android_merged_assets={os.path.join(main_dir, 'assets')}\n"
                f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    main()
