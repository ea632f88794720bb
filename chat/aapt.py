#!/usr/bin/env python3
"""Builds the app's resources with Debian's aapt: the resource APK (target/resources.ap_) and the
R classes of chat.beagle and of every AAR package with res (target/generated-sources/r), and
writes Robolectric's test_config.properties into target/test-classes.

This aapt reads aapt2-era AAR values only after three rewrites of a copy of each AAR res folder:
<id name="x"/> becomes <item type="id" name="x"/> in values files; inside each
<declare-styleable> a repeated <attr> name is dropped and an android: attr loses its format;
"@id/ becomes "@+id/ in the other XML files.

Usage: aapt.py <module dir> <androidx/target/aar dir> <module build dir>
"""
import os, re, shutil, subprocess, sys

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
module, aars, build = (os.path.abspath(a) for a in sys.argv[1:4])
main = os.path.join(module, 'src', 'main')
copies = os.path.join(build, 'aar-res')
gen = os.path.join(build, 'generated-sources', 'r')
apk = os.path.join(build, 'resources.ap_')

ID = re.compile(r'<id\s+name="([^"]+)"\s*/>')
STYLEABLE = re.compile(r'(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)', re.S)
ATTR = re.compile(r'<attr\b[^>]*?name="([^"]+)"[^>]*?(/>|>.*?</attr>)', re.S)
FORMAT = re.compile(r'\s+format="[^"]*"')


def styleable(match):
    seen = set()

    def attr(m):
        name = m.group(1)
        if name in seen:
            return ''
        seen.add(name)
        return FORMAT.sub('', m.group(0)) if name.startswith('android:') else m.group(0)

    return match.group(1) + ATTR.sub(attr, match.group(2)) + match.group(3)


def rewrite(path, values):
    with open(path, encoding='utf-8') as f:
        text = f.read()
    if values:
        new = STYLEABLE.sub(styleable, ID.sub(r'<item type="id" name="\1"/>', text))
    else:
        new = text.replace('"@id/', '"@+id/')
    if new != text:
        with open(path, 'w', encoding='utf-8') as f:
            f.write(new)


shutil.rmtree(copies, ignore_errors=True)
packages, dirs = [], []
for name in sorted(os.listdir(aars)):
    res = os.path.join(aars, name, 'res')
    if not os.path.isdir(res) or not os.listdir(res):
        continue
    with open(os.path.join(aars, name, 'AndroidManifest.xml'), encoding='utf-8') as f:
        packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    copy = os.path.join(copies, name)
    shutil.copytree(res, copy)
    for folder, _, files in os.walk(copy):
        values = os.path.basename(folder).startswith('values')
        for file in files:
            if file.endswith('.xml'):
                rewrite(os.path.join(folder, file), values)
    dirs.append(copy)

os.makedirs(gen, exist_ok=True)
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', os.path.join(main, 'AndroidManifest.xml'), '-S', os.path.join(main, 'res')]
for copy in dirs:
    command += ['-S', copy]
if os.path.isdir(os.path.join(main, 'assets')):
    command += ['-A', os.path.join(main, 'assets')]
command += ['-I', FRAMEWORK, '-F', apk, '-J', gen,
            '--extra-packages', ':'.join(packages)]
subprocess.run(command, check=True)

config = os.path.join(build, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as f:
    f.write('android_merged_manifest=%s\n' % os.path.join(main, 'AndroidManifest.xml'))
    f.write('android_resource_apk=%s\n' % apk)
    f.write('android_merged_assets=%s\n' % os.path.join(main, 'assets'))
    f.write('android_custom_package=chat.beagle\n')
