#!/usr/bin/env python3
"""Unpacks the AARs that maven-dependency-plugin copied to target/aar-files: each one into
target/aar/<artifact>/ (res/ and AndroidManifest.xml for aapt), and the classes of its
classes.jar and libs/*.jar into target/classes, so that they travel in this module's jar."""
import io, os, sys, zipfile

target = sys.argv[1]
files = os.path.join(target, 'aar-files')
classes = os.path.join(target, 'classes')
for name in sorted(os.listdir(files)):
    if not name.endswith('.aar'):
        continue
    out = os.path.join(target, 'aar', name[:-4])
    with zipfile.ZipFile(os.path.join(files, name)) as aar:
        aar.extractall(out)
        for entry in aar.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                with zipfile.ZipFile(io.BytesIO(aar.read(entry))) as jar:
                    for member in jar.namelist():
                        if not member.startswith('META-INF/') and not member.endswith('/'):
                            jar.extract(member, classes)
