#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml from the numeric id classes
(StringIds, ViewIds, LayoutIds, MipmapIds, RawResIds), so that aapt gives each resource
that res/ holds exactly the number the code reads. Run it after adding a resource."""
import os, re
top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
java = os.path.join(top, 'src/main/java/ixlalor/rhythmmasterplus')
res = os.path.join(top, 'src/main/res')
holders = {'StringIds': 'string', 'ViewIds': 'id', 'LayoutIds': 'layout', 'MipmapIds': 'mipmap', 'RawResIds': 'raw'}
defined = {t: set() for t in holders.values()}
for d in os.listdir(res):
    kind = d.split('-')[0]
    for f in os.listdir(os.path.join(res, d)):
        name = f.split('.')[0]
        if kind in ('layout', 'mipmap', 'raw'):
            defined[kind].add(name)
        elif kind == 'values' and f not in ('public.xml', 'ids.xml'):
            text = open(os.path.join(res, d, f), encoding='utf-8').read()
            defined['string'].update(re.findall(r'<string name="([^"]+)"', text))
out, ids = [], []
for holder, kind in holders.items():
    for name, value in re.findall(r'public static int (\w+) = (\d+);', open(os.path.join(java, holder + '.java'), encoding='utf-8').read()):
        if kind == 'id':
            ids.append('    <item type="id" name="%s" />' % name)
        elif name not in defined[kind]:
            continue
        out.append('    <public type="%s" name="%s" id="0x%08x" />' % (kind, name, int(value)))
head = '<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by build/public_ids.py from the numeric id classes. -->\n<resources>\n'
open(os.path.join(res, 'values/public.xml'), 'w').write(head + '\n'.join(out) + '\n</resources>\n')
open(os.path.join(res, 'values/ids.xml'), 'w').write(head + '\n'.join(ids) + '\n</resources>\n')
