#!/usr/bin/env python3
"""Keeps not-yet-built.txt: runs the Kotlin compiler and javac over src/main/java and stubs/ minus the listed
files, adds the files with errors to the list, repeats to a fixed point. Run from the project folder after
`mvn -q process-sources` (which makes target/classes: the AARs' classes and R):
  python3 tools/fixpoint.py [--fresh] [--start LIST] [--out LIST]
--fresh tries every file (the list only shrinks: compare with the old list). A file whose import names a listed
file is listed without compiling it (the compilers would fail on that import).
FP_ROOT (project folder), FP_WORK (scratch folder), FP_CLASSES (class folder) override the defaults."""
import os, re, subprocess, sys, shutil, time
ROOT = os.environ.get('FP_ROOT', os.getcwd()); SRC = ROOT + '/src/main/java'; W = os.environ.get('FP_WORK', os.path.join(ROOT, 'target', 'fixpoint'))
args = sys.argv[1:]
out = ROOT + '/not-yet-built.txt'
start = out
if '--out' in args: out = args[args.index('--out') + 1]
if '--start' in args: start = args[args.index('--start') + 1]
fresh = '--fresh' in args
M2 = os.path.expanduser('~/.m2/repository/')
if not os.path.exists(ROOT + '/target/classpath.txt'):
    subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=target/classpath.txt',
                    '-Dmdep.includeScope=compile'], cwd=ROOT, check=True)
jars = [j for j in open(ROOT + '/target/classpath.txt').read().strip().split(':') if j.endswith('.jar')]
cp = os.environ.get('FP_CLASSES', ROOT + '/target/classes') + ':' + ':'.join(jars)
lombok = [j for j in jars if '/lombok-' in j][0]
kv = '2.1.0'
kcp = ':'.join(M2 + x for x in (
    'org/jetbrains/kotlin/kotlin-compiler-embeddable/%s/kotlin-compiler-embeddable-%s.jar' % (kv, kv),
    'org/jetbrains/kotlin/kotlin-stdlib/%s/kotlin-stdlib-%s.jar' % (kv, kv),
    'org/jetbrains/kotlin/kotlin-script-runtime/%s/kotlin-script-runtime-%s.jar' % (kv, kv),
    'org/jetbrains/kotlin/kotlin-reflect/1.6.10/kotlin-reflect-1.6.10.jar',
    'org/jetbrains/kotlin/kotlin-daemon-embeddable/%s/kotlin-daemon-embeddable-%s.jar' % (kv, kv),
    'org/jetbrains/intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar',
    'org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.7.3/kotlinx-coroutines-core-jvm-1.7.3.jar',
    'org/jetbrains/annotations/13.0/annotations-13.0.jar'))
allf = []; where = {}
for root in (SRC, ROOT + '/stubs'):
    for d, _, fs in os.walk(root):
        for f in fs:
            if f.endswith('.java') or f.endswith('.kt'):
                r = os.path.relpath(os.path.join(d, f), root); allf.append(r); where[r] = os.path.join(d, f)
allf.sort()
excl = set() if fresh or not os.path.exists(start) else {l.strip() for l in open(start) if l.strip() and not l.startswith('#')}
# declared FQNs by path (Java: the file's class; Kotlin: the file's name as class, approximate)
def fqn(p): return p.rsplit('.', 1)[0].replace('/', '.')
imports = {}
imp_re = re.compile(r'^\s*import\s+(?:static\s+)?([\w.]+)', re.M)
for p in allf:
    try: t = open(where[p], encoding='utf-8', errors='replace').read()
    except Exception: t = ''
    imports[p] = set(imp_re.findall(t))
by_fqn = {}
for p in allf: by_fqn.setdefault(fqn(p), []).append(p)
# a listed file whose class a library on the class path also holds (e.g. a copy of a kotlin-stdlib facade) leaves
# the import resolvable: such imports don't list their files
import zipfile
served = set()
for j in jars:
    try: names = zipfile.ZipFile(j).namelist()
    except Exception: continue
    for n in names:
        if n.endswith('.class') and '$' not in n:
            c = n[:-6].replace('/', '.')
            if c in by_fqn: served.add(c)
def close_imports():
    changed = True; n = 0
    while changed:
        changed = False
        dead = set()
        for p in excl:
            if fqn(p) not in served: dead.add(fqn(p))
        for p in allf:
            if p in excl: continue
            for i in imports[p]:
                # an import of an excluded class (or a member of one)
                c = i
                while c:
                    if c in dead and all(q in excl for q in by_fqn.get(c, [])):
                        excl.add(p); changed = True; n += 1; break
                    if '.' not in c: break
                    c = c.rsplit('.', 1)[0]
                    if c in by_fqn: 
                        if c in dead and all(q in excl for q in by_fqn.get(c, [])):
                            excl.add(p); changed = True; n += 1
                        break
                if p in excl: break
    return n
def stage():
    if os.path.exists(W + '/src'): shutil.rmtree(W + '/src')
    for p in allf:
        if p in excl: continue
        dst = os.path.join(W, 'src', p); os.makedirs(os.path.dirname(dst), exist_ok=True)
        os.link(where[p], dst)
def run(cmd, log):
    with open(log, 'w') as f: return subprocess.run(cmd, stdout=f, stderr=subprocess.STDOUT).returncode
os.makedirs(W, exist_ok=True)
rnd = 0
while True:
    rnd += 1
    n = close_imports()
    stage()
    kts = [p for p in allf if p.endswith('.kt') and p not in excl]
    t0 = time.time()
    if os.path.exists(W + '/kout'): shutil.rmtree(W + '/kout')
    bad = set()
    if kts:
        rc = run(['java', '-Xmx8g', '-cp', kcp, 'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler', '-no-stdlib', '-no-reflect',
                  '-jvm-target', '17', '-language-version', '1.9', '-Xnullability-annotations=@android.annotation:warn', '-nowarn', '-cp', cp,
                  '-d', W + '/kout', W + '/src'], W + '/k.log')
        for l in open(W + '/k.log', errors='replace'):
            m = re.match(r'^(?:(?:e|error): )?(?:file://)?' + re.escape(W) + r'/src/([^:]+\.(?:kt|java)):[\d:]* ?(?:error:)?', l)
            if m and ('error' not in l): m = None
            if m: bad.add(m.group(1))
        for m in re.finditer(r'^\s+class ([\w.]+), unresolved supertypes', open(W + '/k.log', errors='replace').read(), re.M):
            c = m.group(1)
            while c and c not in by_fqn: c = c.rsplit('.', 1)[0] if '.' in c else ''
            for q in by_fqn.get(c, []):
                if q not in excl: bad.add(q)
        if rc != 0 and not bad:
            m = re.search(r'While analysing ' + re.escape(W) + r'/src/(\S+?\.kt):', open(W + '/k.log', errors='replace').read())
            if m: bad.add(m.group(1))
            else: print('kotlinc failed without file errors; see', W + '/k.log'); sys.exit(2)
    tk = time.time() - t0
    if not bad:
        javas = [W + '/src/' + p for p in allf if p.endswith('.java') and p not in excl]
        open(W + '/javas.txt', 'w').write('\n'.join(javas))
        if os.path.exists(W + '/jout'): shutil.rmtree(W + '/jout')
        os.makedirs(W + '/jout')
        rc = run(['javac', '-J-Xmx8g', '-processorpath', lombok, '-nowarn', '-encoding', 'UTF-8', '-Xmaxerrs', '1000000', '-Xlint:none',
                  '-d', W + '/jout', '-cp', W + '/kout:' + cp, '@' + W + '/javas.txt'], W + '/j.log')
        for l in open(W + '/j.log', errors='replace'):
            m = re.match(r'^' + re.escape(W) + r'/src/(\S+\.java):\d+: error:', l)
            if m: bad.add(m.group(1))
        if rc != 0 and not bad:
            print('javac failed without file errors; see', W + '/j.log'); sys.exit(2)
    print('round %d: import-closure +%d, errors in %d files (kotlin %.0fs, total %.0fs); built %d of %d' % (
        rnd, n, len(bad), tk, time.time() - t0, len(allf) - len(excl) - len(bad), len(allf)), flush=True)
    if not bad: break
    excl |= bad
with open(out, 'w') as f:
    for p in sorted(excl): f.write(p + '\n')
print('wrote', out, len(excl), 'excluded')
