#!/usr/bin/env python3
"""Build step run by Maven (generate-sources), from the project's root.

1. Unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into target/test-classes).
2. Compiles each AAR's res/ (less Android 12's -v31 resources) and src/main/res with aapt2 and links them against Debian's framework-res.apk,
   pinning every resource that the committed R classes name to its committed id (--stable-ids).
3. Fails, naming the field, where a linked id differs from a committed one.
4. Writes each library's R class with the linked ids into target/generated-sources/r.
5. Tells Robolectric where the manifest and the linked resources are (test_config.properties).
"""
import os
import re
import subprocess
import sys
import zipfile

TARGET = 'target'
WORK = os.path.join(TARGET, 'aapt')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'com.zalvavia.mm'
MANIFEST = 'src/main/AndroidManifest.xml'
COMMITTED = ['src/main/java/com/zalvavia/mm/R.java',
             'src/main/java/com/alivc/live/commonui/R.java',
             'src/main/java/com/alivc/live/commonbiz/R.java']


def run(*args):
    result = subprocess.run(args, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit('build/resources.py: %s failed:\n%s%s' % (args[0], result.stdout, result.stderr))


def unpack(folder, classes):
    """Unpacks the AARs of folder; returns [(name, package, R.txt text, res dir)] of those with resources."""
    libraries = []
    for name in sorted(os.listdir(folder)):
        aar = zipfile.ZipFile(os.path.join(folder, name))
        base = os.path.join(WORK, 'aars', name[:-4])
        for entry in aar.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                aar.extract(entry, base)
                with zipfile.ZipFile(os.path.join(base, entry)) as jar:
                    jar.extractall(classes, [e for e in jar.namelist() if e.endswith('.class')])
        entries = aar.namelist()
        if any(e.startswith('res/') and not e.endswith('/') for e in entries):
            # Android 12's dynamic colours (material's -v31 resources) don't link against framework-res 29.
            aar.extractall(base, [e for e in entries if e.startswith('res/') and '-v31/' not in e])
            manifest = aar.read('AndroidManifest.xml').decode()
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            symbols = aar.read('R.txt').decode() if 'R.txt' in entries else ''
            libraries.append((name[:-4], package, symbols, os.path.join(base, 'res')))
    return libraries


def committed_ids():
    """(type, name) -> (value, R file) for the int fields of the committed R classes."""
    ids = {}
    for path in COMMITTED:
        kind = None
        for line in open(path, encoding='utf-8'):
            m = re.search(r'final class (\w+)', line)
            if m and m.group(1) != 'R':
                kind = m.group(1)
            m = re.search(r'static final int (\w+) = (0x[0-9a-fA-F]+|\d+);', line)
            if m and kind != 'styleable':
                ids[(kind, m.group(1))] = (int(m.group(2), 0), path)
    return ids


def symbols(path):
    """(type, name) -> value text, from an aapt2 R.txt."""
    table = {}
    for line in open(path):
        parts = line.split(' ', 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = parts[3].strip()
    return table


def link(flatas, out, extra):
    run('aapt2', 'link', '--auto-add-overlay', '--manifest', MANIFEST, '-I', FRAMEWORK,
        *sum((['-R', f] for f in flatas), []),
        *(['-A', 'src/main/assets'] if os.path.isdir('src/main/assets') else []), '-o', out, *extra)


def write_r(package, text, linked):
    lines = ['package %s;' % package, '', 'public final class R {']
    kinds, seen = {}, set()
    for line in text.splitlines():
        parts = line.split(' ', 3)
        if len(parts) == 4 and (parts[1], parts[2]) in linked and (parts[1], parts[2]) not in seen:
            seen.add((parts[1], parts[2]))
            kinds.setdefault(parts[1], []).append((parts[0], parts[2], linked[(parts[1], parts[2])]))
    for kind, fields in kinds.items():
        lines.append('  public static final class %s {' % kind)
        for java_type, name, value in fields:
            lines.append('    public static final %s %s = %s;' % (java_type, name, value.replace('{', 'new int[] {')
                                                                   if java_type == 'int[]' else value))
        lines.append('  }')
    lines.append('}')
    folder = os.path.join(TARGET, 'generated-sources', 'r', *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w') as f:
        f.write('\n'.join(lines) + '\n')


def main():
    os.makedirs(WORK, exist_ok=True)
    libraries = unpack(os.path.join(TARGET, 'aars', 'main'), os.path.join(TARGET, 'classes'))
    main_aars = set(os.listdir(os.path.join(TARGET, 'aars', 'main')))
    test_folder = os.path.join(TARGET, 'aars', 'test-only')
    os.makedirs(test_folder, exist_ok=True)
    for name in set(os.listdir(os.path.join(TARGET, 'aars', 'test'))) - main_aars:
        os.replace(os.path.join(TARGET, 'aars', 'test', name), os.path.join(test_folder, name))
    unpack(test_folder, os.path.join(TARGET, 'test-classes'))

    flatas = []
    for name, package, text, res in libraries:
        flata = os.path.join(WORK, name + '.flata')
        run('aapt2', 'compile', '--dir', res, '-o', flata)
        flatas.append(flata)
    if os.path.isdir('src/main/res') and os.listdir('src/main/res'):
        run('aapt2', 'compile', '--dir', 'src/main/res', '-o', os.path.join(WORK, 'app.flata'))
        flatas.append(os.path.join(WORK, 'app.flata'))

    # A first link names every resource; those the committed R classes hold are then pinned to their ids.
    emitted = os.path.join(WORK, 'emitted-ids.txt')
    link(flatas, os.path.join(WORK, 'first.ap_'), ['--emit-ids', emitted])
    committed = committed_ids()
    pins = []
    for line in open(emitted):
        m = re.match(r'[\w.]+:(\w+)/(\S+) = ', line)
        key = (m.group(1), re.sub(r'[.:-]', '_', m.group(2)))
        if key in committed:
            pins.append('%s:%s/%s = 0x%08x' % (PACKAGE, m.group(1), m.group(2), committed[key][0]))
    stable = os.path.join(WORK, 'stable-ids.txt')
    with open(stable, 'w') as f:
        f.write('\n'.join(pins) + '\n')
    apk = os.path.abspath(os.path.join(TARGET, 'resources.ap_'))
    r_txt = os.path.join(WORK, 'R.txt')
    link(flatas, apk, ['--stable-ids', stable, '--output-text-symbols', r_txt])

    linked = symbols(r_txt)
    wrong = ['%s: R.%s.%s is 0x%08x, linked 0x%s' % (path, kind, name, value, linked[(kind, name)][2:])
             for (kind, name), (value, path) in sorted(committed.items())
             if (kind, name) in linked and int(linked[(kind, name)], 0) != value]
    if wrong:
        sys.exit('build/resources.py: linked ids differ from the committed R:\n' + '\n'.join(wrong))

    packages = {}
    for name, package, text, res in libraries:
        packages[package] = packages.get(package, '') + text + '\n'
    for package, text in packages.items():
        if package != PACKAGE:
            write_r(package, text, linked)

    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (os.path.abspath(MANIFEST), apk, PACKAGE))


if __name__ == '__main__':
    main()
