#!/usr/bin/env python3
"""Copies res/ to OUT and adds values/public.xml, giving each resource that res/ holds
the id that src/main/java/net/torverex/android/R.java gives it, so the APK that aapt makes
keeps R.java's ids. Ids that layouts make with @+id are declared too (aapt wants that)."""
import os, re, shutil, sys

base, out = sys.argv[1], sys.argv[2]
res = os.path.join(base, 'res')
r_java = open(os.path.join(base, 'src/main/java/net/torverex/android/R.java'), encoding='utf-8').read()
ids = {}
for block in re.finditer(r'static final class (\w+) \{(.*?)\n    \}', r_java, re.S):
	for name, value in re.findall(r'int (\w+)=(0x[0-9a-f]+);', block.group(2)):
		ids[(block.group(1), name)] = value

shutil.rmtree(out, ignore_errors=True)
shutil.copytree(res, out)
present, made_ids = set(), set()
value_tag = {'string': 'string', 'bool': 'bool', 'color': 'color', 'dimen': 'dimen', 'style': 'style',
	'string-array': 'array', 'integer-array': 'array', 'array': 'array', 'drawable': 'drawable'}
for folder in os.listdir(res):
	kind = folder.split('-')[0]
	for f in os.listdir(os.path.join(res, folder)):
		text = open(os.path.join(res, folder, f), encoding='utf-8', errors='replace').read() if f.endswith('.xml') else ''
		if kind == 'values':
			for tag, name in re.findall(r'<([\w-]+)\s+name="(\w+)"', text):
				if tag in value_tag:
					present.add((value_tag[tag], name))
			for kind_, name in re.findall(r'<item\s+type="(\w+)"\s+name="(\w+)"', text):
				present.add((kind_, name))
		else:
			present.add((kind, f.split('.')[0]))
		made_ids.update(re.findall(r'@\+id/(\w+)', text))
present.update(('id', name) for name in made_ids)
lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for kind, name in sorted(present):
	if (kind, name) not in ids:
		sys.exit('res/ holds %s/%s, which R.java does not name' % (kind, name))
	lines.append('\t<public type="%s" name="%s" id="%s"/>' % (kind, name, ids[(kind, name)]))
lines += ['\t<item type="id" name="%s"/>' % name for name in sorted(made_ids)]
lines.append('</resources>')
os.makedirs(os.path.join(out, 'values'), exist_ok=True)
open(os.path.join(out, 'values', 'public.xml'), 'w', encoding='utf-8').write('\n'.join(lines) + '\n')
