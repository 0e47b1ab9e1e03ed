#!/usr/bin/env python3
"""Build step (generate-sources): makes the Android libraries usable from Maven.

Unpacks each AAR that scripts/aars.txt lists (fetched from Maven Central into the local Maven
repository when it is not there yet), puts the classes of the main ones into target/classes and
of the test-only ones into target/test-classes, and runs Debian's aapt over src/main/res and the
libraries' res to make R for the app and every library package. A stamp skips the work when
nothing changed.
"""
import hashlib, os, re, shutil, subprocess, sys, urllib.request, zipfile

base = os.path.abspath(sys.argv[1])
repository = sys.argv[2]
target = os.path.join(base, "target")
framework = "/usr/share/android-framework-res/framework-res.apk"


def files_under(root):
    for dirpath, _, names in os.walk(root):
        for name in names:
            yield os.path.join(dirpath, name)


def stamp_of():
    h = hashlib.sha256()
    roots = [os.path.join(base, "src/main/res")]
    for path in sorted(p for r in roots for p in files_under(r)) + [os.path.join(base, "src/main/AndroidManifest.xml"), __file__, LIST]:
        st = os.stat(path)
        h.update(f"{path}:{st.st_size}:{st.st_mtime_ns}".encode())
    return h.hexdigest()


LIST = os.path.join(base, "scripts/aars.txt")


def aars():
    """(path in the local repository, is test-only) for each listed AAR, fetching the missing ones."""
    test = False
    for line in open(LIST):
        line = line.strip()
        if line == "test":
            test = True
        elif line and not line.startswith("#"):
            group, artifact, version = line.split(":")
            path = f"{group.replace('.', '/')}/{artifact}/{version}/{artifact}-{version}.aar"
            local = os.path.join(repository, path)
            if not os.path.exists(local):
                os.makedirs(os.path.dirname(local), exist_ok=True)
                urllib.request.urlretrieve("https://repo.maven.apache.org/maven2/" + path, local + ".part")
                os.replace(local + ".part", local)
            yield local, test


def extract_classes(jar, out):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith("/") or name.startswith("META-INF/versions/") or name.endswith("module-info.class") \
                    or name == "META-INF/MANIFEST.MF":
                continue
            dest = os.path.join(out, name)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with z.open(name) as src, open(dest, "wb") as dst:
                shutil.copyfileobj(src, dst)


def unpack(aar, into):
    with zipfile.ZipFile(aar) as z:
        z.extractall(into)
    # aapt1 reads neither the short id form nor android:lStar (absent from the API-29 framework-res).
    for path in files_under(os.path.join(into, "res")):
        if path.endswith(".xml"):
            with open(path, encoding="utf-8") as f:
                text = f.read()
            fixed = re.sub(r"<id name=", '<item type="id" name=', text)
            fixed = "\n".join(l for l in fixed.split("\n") if "android:lStar" not in l)
            if fixed != text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(fixed)


def main():
    stamp_file = os.path.join(target, "android-prepared.stamp")
    stamp = stamp_of()
    if os.path.exists(stamp_file) and open(stamp_file).read() == stamp and os.path.isdir(os.path.join(target, "classes")):
        return
    unpacked = os.path.join(target, "aar-unpacked")
    shutil.rmtree(unpacked, ignore_errors=True)
    res_dirs, packages = [], []
    for aar, test in aars():
        into = os.path.join(unpacked, os.path.basename(aar)[:-4])
        unpack(aar, into)
        classes = "test-classes" if test else "classes"
        for jar in [os.path.join(into, "classes.jar")] + [p for p in files_under(os.path.join(into, "libs")) if p.endswith(".jar")]:
            if os.path.exists(jar):
                extract_classes(jar, os.path.join(target, classes))
        if not test:
            if os.path.isdir(os.path.join(into, "res")):
                res_dirs.append(os.path.join(into, "res"))
            rtxt = os.path.join(into, "R.txt")
            if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
                manifest = open(os.path.join(into, "AndroidManifest.xml"), encoding="utf-8").read()
                packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    gen = os.path.join(target, "generated-sources/r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
           "-S", os.path.join(base, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", framework, "-J", gen, "--extra-packages", ":".join(sorted(set(packages))),
            "-F", os.path.join(target, "bitchord.ap_")]
    subprocess.run(cmd, check=True)
    for path in files_under(gen):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        if "ColorStateListItem_lStar" in text and "ColorStateListItem_android_lStar" not in text:
            text = re.sub(r"(public static final int ColorStateListItem_lStar\s*=\s*\d+;)",
                          r"\1 public static final int ColorStateListItem_android_lStar=ColorStateListItem_lStar;", text)
            with open(path, "w", encoding="utf-8") as f:
                f.write(text)
    with open(stamp_file, "w") as f:
        f.write(stamp)


main()
