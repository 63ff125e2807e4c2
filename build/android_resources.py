#!/usr/bin/env python3
"""Build step: unpacks the AARs, compiles all resources with Debian's aapt into target/app.ap_
(R for the app, its modules and every AAR package) and generates the missing view bindings.

Usage: android_resources.py <aar dir> <test aar dir> <project dir>"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

AARS, TEST_AARS, ROOT = sys.argv[1:4]
TARGET = os.path.join(ROOT, "target")
APP_PACKAGE = "com.lansadex.baseproject"
MODULES = ["com.lansadex.module_audio_converter", "com.lansadex.module_home"]
ANDROID = "{http://schemas.android.com/apk/res/android}"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_classes(aar_dir, classes_dir):
    """Unzips every AAR and its jars into classes_dir; returns the unpacked AAR folders."""
    folders = []
    for name in sorted(os.listdir(aar_dir)) if os.path.isdir(aar_dir) else []:
        if not name.endswith(".aar"):
            continue
        folder = os.path.join(TARGET, "aar", name[:-4])
        shutil.rmtree(folder, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            aar.extractall(folder)
        jars = [os.path.join(folder, "classes.jar")]
        libs = os.path.join(folder, "libs")
        jars += [os.path.join(libs, j) for j in os.listdir(libs)] if os.path.isdir(libs) else []
        for jar in filter(os.path.isfile, jars):
            with zipfile.ZipFile(jar) as classes:
                classes.extractall(classes_dir, [n for n in classes.namelist()
                                                 if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])
        folders.append(folder)
    return folders


def patch_for_aapt1(res):
    """Rewrites the few AAR resource forms that aapt v1 rejects."""
    for folder, _, files in os.walk(res):
        for name in filter(lambda n: n.endswith(".xml"), files):
            path = os.path.join(folder, name)
            with open(path, encoding="utf-8") as f:
                text = f.read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", new)
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
            if os.path.basename(folder).startswith("layout"):
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(new)


def manifest_package(folder):
    return ET.parse(os.path.join(folder, "AndroidManifest.xml")).getroot().get("package")


def run_aapt(folders):
    res_dirs = [f for f in folders if os.path.isdir(os.path.join(f, "res"))]
    for folder in res_dirs:
        patch_for_aapt1(os.path.join(folder, "res"))
    packages = MODULES + sorted({manifest_package(f) for f in res_dirs} - {APP_PACKAGE})
    r_dir = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "-S", os.path.join(ROOT, "src/main/res")]
    for folder in res_dirs:
        command += ["-S", os.path.join(folder, "res")]
    command += ["-A", os.path.join(ROOT, "src/main/assets"), "-I", FRAMEWORK, "-J", r_dir,
                "-F", os.path.join(TARGET, "app.ap_"), "--custom-package", APP_PACKAGE,
                "--extra-packages", ":".join(packages)]
    subprocess.run(command, check=True)


def view_class(tag):
    if "." in tag:
        return tag
    return {"View": "android.view.View", "WebView": "android.webkit.WebView"}.get(tag, "android.widget." + tag)


def camel(name):
    parts = name.split("_")
    return parts[0] + "".join(p[:1].upper() + p[1:] for p in parts[1:])


def binding_source(package, name, layout, root):
    """Java source of one binding class, in the form of the checked-in ones."""
    views = [(e, e.get(ANDROID + "id").split("/", 1)[1]) for e in root.iter() if e.get(ANDROID + "id")]
    root_type = view_class(root.tag)
    fields = [(view_class(e.tag), camel(i), i, e is root) for e, i in views]
    out = ["package %s.databinding;\n" % package,
           "import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;",
           "import androidx.viewbinding.ViewBinding;\nimport androidx.viewbinding.ViewBindings;",
           "import %s.R;\n" % package,
           "public final class %s implements ViewBinding {" % name,
           "    private final %s rootView;" % root_type]
    out += ["    public final %s %s;" % (t, f) for t, f, _, _ in fields]
    out += ["", "    private %s(%s) {" % (name, ", ".join(["%s rootView" % root_type] + ["%s %s" % (t, f) for t, f, _, _ in fields])),
            "        this.rootView = rootView;"]
    out += ["        this.%s = %s;" % (f, f) for _, f, _, _ in fields]
    out += ["    }", "",
            "    @Override\n    public %s getRoot() {\n        return rootView;\n    }\n" % root_type,
            "    public static %s inflate(LayoutInflater inflater) {\n        return inflate(inflater, null, false);\n    }\n" % name,
            "    public static %s inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {" % name,
            "        View root = inflater.inflate(R.layout.%s, parent, false);" % layout,
            "        if (attachToParent) {\n            parent.addView(root);\n        }\n        return bind(root);\n    }\n",
            "    public static %s bind(View rootView) {" % name]
    construct = "new %s(%s)" % (name, ", ".join(["(%s) rootView" % root_type] + [f for _, f, _, _ in fields]))
    if all(is_root for _, _, _, is_root in fields):
        return "\n".join(out + ["        return %s;\n    }\n}\n" % construct])
    out.append("        int id;\n        missingId: {")
    for t, f, i, is_root in fields:
        if is_root:
            out.append("            %s %s = (%s) rootView;" % (t, f, t))
            continue
        out += ["            id = R.id.%s;" % i,
                "            %s %s = ViewBindings.findChildViewById(rootView, id);" % (t, f),
                "            if (%s == null) {\n                break missingId;\n            }" % f]
    out += ["            return %s;" % construct,
            "        }",
            '        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));',
            "    }", "}", ""]
    return "\n".join(out)


def generate_bindings():
    """Writes each *Binding the sources import and do not hold, from the layout of the same name."""
    src = os.path.join(ROOT, "src/main/java")
    wanted, present = set(), set()
    for folder, _, files in os.walk(src):
        for name in files:
            path = os.path.join(folder, name)
            if name.endswith("Binding.java"):
                present.add(os.path.relpath(path, src)[:-5].replace(os.sep, "."))
            with open(path, encoding="utf-8") as f:
                wanted.update(re.findall(r"import ([\w.]+\.databinding\.\w+Binding)\b", f.read()))
    out_dir = os.path.join(TARGET, "generated-sources", "bindings")
    shutil.rmtree(out_dir, ignore_errors=True)
    for full in sorted(wanted - present):
        package, name = full.rsplit(".databinding.", 1)
        layout = re.sub(r"(?<!^)(?=[A-Z])", "_", name[:-len("Binding")]).lower()
        root = ET.parse(os.path.join(ROOT, "src/main/res/layout", layout + ".xml")).getroot()
        folder = os.path.join(out_dir, *package.split("."), "databinding")
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, name + ".java"), "w", encoding="utf-8") as f:
            f.write(binding_source(package, name, layout, root))


if __name__ == "__main__":
    run_aapt(unpack_classes(AARS, os.path.join(TARGET, "classes")))
    unpack_classes(TEST_AARS, os.path.join(TARGET, "test-classes"))
    generate_bindings()
