#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts every AAR's classes into target/classes
(Robolectric's androidx.test AARs into target/test-classes),
makes R.java for the app and each library with Debian's aapt, writes the resource apk and the
test_config.properties through which Robolectric loads it.

Debian's aapt (v1, API 29 framework) refuses some AAR resources as shipped; copies are rewritten:
<id name> items, material's <macro>s, percentage dimens, format= on android: attrs in styleables,
-v30+ folders, undeclared @id/ references and core's android:lStar.
"""
import glob, os, re, shutil, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "jp.norrilor.hinakin.mannerModePro"


def too_new(folder):
    m = re.search(r"-v(\d+)$", folder)
    return m is not None and int(m.group(1)) >= 30


def expand(text, macros):
    return re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], text)


def rewrite_values(text):
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    text = re.sub(r"<macro name=\"[^\"]*\">[^<]*</macro>", "", text)
    text = re.sub(r"<dimen name=(\"[^\"]*\")>([^<]*%)</dimen>", r'<item type="dimen" name=\1>\2</item>', text)
    text = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:)", r"<attr \1", text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    return text


def unpack(aar, out, classes_dir="classes"):
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    classes = os.path.join(out, "classes.jar")
    if os.path.exists(classes):
        with zipfile.ZipFile(classes) as z:
            z.extractall(os.path.join(TARGET, classes_dir), [n for n in z.namelist() if n.endswith(".class")])
    package = re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml")).read()).group(1)
    res = os.path.join(out, "res")
    if not os.path.isdir(res) or not os.listdir(res):
        return package, None
    macros = {}
    for f in glob.glob(os.path.join(res, "values*", "*.xml")):
        macros.update(re.findall(r"<macro name=\"([^\"]*)\">([^<]*)</macro>", open(f, encoding="utf-8").read()))
    for folder in os.listdir(res):
        path = os.path.join(res, folder)
        if too_new(folder):
            shutil.rmtree(path)
            continue
        for f in glob.glob(os.path.join(path, "*.xml")):
            text = open(f, encoding="utf-8").read()
            text = expand(text, macros)
            text = rewrite_values(text) if folder.startswith("values") else text.replace('"@id/', '"@+id/')
            open(f, "w", encoding="utf-8").write(text)
    return package, res


def main():
    libs = os.path.join(TARGET, "aar")
    shutil.rmtree(libs, ignore_errors=True)
    packages, resdirs = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        package, res = unpack(aar, os.path.join(libs, os.path.basename(aar)[:-4]))
        if res:
            packages.append(package)
            resdirs.append(res)
    for aar in glob.glob(os.path.join(TARGET, "test-aars", "*.aar")):
        unpack(aar, os.path.join(libs, os.path.basename(aar)[:-4]), "test-classes")
    gen = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(TARGET, "resources.apk")
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", gen, "-M", manifest,
           "-I", FRAMEWORK, "-F", apk, "--extra-packages", ":".join(packages),
           "-S", os.path.join(ROOT, "src", "main", "res")]
    for res in resdirs:
        cmd += ["-S", res]
    subprocess.run(cmd, check=True)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
                % (apk, manifest, PACKAGE))


main()
