#!/usr/bin/env python3
"""Groups javac's errors by what is missing: errcensus.py JAVAC_LOG [N]. One row per class that lacks members
(with the most used missing members), per missing class or package, per supertype whose overridden method is
missing, or per message kind; N rows, most errors first. Run from the project folder."""
import re, sys, collections
lines = open(sys.argv[1], errors='replace').read().split('\n')
errs = []
i = 0
while i < len(lines):
    m = re.match(r'^(?:src/main/java/|/work/\S+?/src/)?(\S+\.java):(\d+): error: (.*)$', lines[i])
    if m:
        f, ln, msg = m.groups(); sym = loc = ''
        j = i + 1
        while j < len(lines) and not re.match(r'^\S+\.java:\d+: error:', lines[j]) and j < i + 8:
            s = re.match(r'^\s+symbol:\s+(.*)$', lines[j]); l = re.match(r'^\s+location:\s+(.*)$', lines[j])
            if s: sym = s.group(1)
            if l: loc = l.group(1)
            j += 1
        errs.append((f, msg, sym, loc)); i = j
    else: i += 1
by_owner = collections.Counter(); files_by_owner = collections.defaultdict(set); syms = collections.defaultdict(collections.Counter)
for f, msg, sym, loc in errs:
    if msg.startswith('package ') and msg.endswith(' does not exist'):
        key = 'missing package ' + msg.split()[1]
    elif 'cannot find symbol' in msg:
        lm = re.search(r'(?:class|interface|enum|variable \w+ of type) ([\w.$<>?, ]+)', loc)
        if sym.startswith('class '): key = 'missing class ' + sym[6:] + ('  (in ' + loc + ')' if loc.startswith('package') else '')
        elif lm: key = 'member of ' + lm.group(1).split('<')[0]
        else: key = 'other: ' + loc
        syms[key][sym] += 1
    elif msg.startswith('method does not override'):
        key = 'override missing in supertype of ' + f
        try:
            t = open('src/main/java/' + f, errors='replace').read()
            m2 = re.search(r'class\s+\w+(?:<[^{]*?>)?\s*(?:extends\s+([\w.<>?, ]+?))?\s*(?:implements\s+([\w.<>?, ]+?))?\s*\{', t)
            if m2: key = 'override missing in ' + ((m2.group(1) or '').split('<')[0].strip() or ('implemented ' + (m2.group(2) or '').split('<')[0].strip()))
        except Exception: pass
    else:
        key = 'msg: ' + re.sub(r"'[^']*'|\b[A-Z]\w+\b", 'X', msg)[:80]
    by_owner[key] += 1; files_by_owner[key].add(f)
for k, n in by_owner.most_common(int(sys.argv[2]) if len(sys.argv) > 2 else 60):
    top = ', '.join('%s×%d' % (s, c) for s, c in syms[k].most_common(6))
    print('%5d %4d files  %s   %s' % (n, len(files_by_owner[k]), k, top[:300]))
print('total', len(errs))
