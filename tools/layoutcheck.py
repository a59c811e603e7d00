#!/usr/bin/env python3
"""Lists the layout faults that leave a view 0 px, covered or off the screen (issue 55), one line each:
  no-orientation   a LinearLayout of two or more views with no android:orientation (a row by default)
  fills-ahead      a view that takes the whole length of its LinearLayout (match_parent along its orientation,
                   no weight) with other views after it: they get 0 px
  unplaced         a FrameLayout, RelativeLayout or ConstraintLayout with three or more views that say nothing
                   of their place: they lie on top of each other
  wraps-fill       a pager or web view, or a frame (a page's or web view's holder) that should fill (match_parent or
                   0dp and a weight), under a wrap_content height (its own or a parent's up to the root or a scroll
                   view): it gets its content's height, 0 px or a strip for pages or a web view
  scroll-children  a ScrollView of more than one view (it takes only one)
Usage: python3 tools/layoutcheck.py [layout files or folders]   (default: src/main/res/layout*)"""
import glob, os, sys
import xml.etree.ElementTree as ET

A = '{http://schemas.android.com/apk/res/android}'
APP = '{http://schemas.android.com/apk/res-auto}'
LINEAR = ('LinearLayout', 'RadioGroup', 'TableRow', 'TableLayout', 'SearchView')
FRAMES = ('FrameLayout', 'RelativeLayout', 'ConstraintLayout', 'CardView', 'MaterialCardView')
PLACE = ('layout_gravity', 'layout_below', 'layout_above', 'layout_toRightOf', 'layout_toLeftOf', 'layout_toEndOf',
         'layout_toStartOf', 'layout_alignParentTop', 'layout_alignParentBottom', 'layout_alignParentLeft',
         'layout_alignParentRight', 'layout_alignParentStart', 'layout_alignParentEnd', 'layout_centerInParent',
         'layout_centerVertical', 'layout_centerHorizontal', 'layout_alignTop', 'layout_alignBottom',
         'layout_alignBaseline', 'layout_marginTop', 'layout_marginBottom', 'layout_margin')


FILLS = ('Pager', 'ViewPager2', 'WebView')
HOLDERS = ('FrameLayout', 'FragmentContainerView')
SCROLLS = ('ScrollView', 'NestedScrollView', 'CenterScrollView')


def path_up(v, up):
    while v is not None:
        yield v
        v = up.get(v)


def ident(v):
    return v.get(A + 'id', '').split('/')[-1]


def short(tag):
    return tag.rsplit('.', 1)[-1]


def shown(v):
    return v.get(A + 'visibility') not in ('gone', 'invisible') and short(v.tag) not in ('ViewStub', 'include', 'merge', 'requestFocus', 'Space')


def placed(v):
    return any(v.get(A + p) is not None for p in PLACE) or any(k.startswith(APP + 'layout_constraint') for k in v.attrib)


def check(path, out):
    try:
        root = ET.parse(path).getroot()
    except ET.ParseError as e:
        out.append('%s: unreadable: %s' % (path, e))
        return
    up = {k: p for p in root.iter() for k in p}
    for v in root.iter():
        name, h = short(v.tag), v.get(A + 'layout_height')
        fills = name.endswith(FILLS) and h in ('match_parent', 'fill_parent', 'wrap_content', '0dp') or name.endswith(HOLDERS) and (
            h in ('match_parent', 'fill_parent') or h == '0dp' and v.get(A + 'layout_weight'))
        if fills and shown(v) and not any(short(q.tag).endswith(SCROLLS) for q in path_up(v, up)):
            p = next((q for q in path_up(v if name.endswith(FILLS) else up.get(v), up) if q.get(A + 'layout_height') == 'wrap_content'), None)
            if p is not None:
                out.append('%s: %s #%s wraps-fill (%s is wrap_content)' % (path, name, ident(v), 'it' if p is v else short(p.tag) + (' #' + ident(p) if ident(p) else '')))
        if name.endswith(SCROLLS) and len(v) > 1:
            out.append('%s: %s%s scroll-children (%d views)' % (path, name, ' #' + ident(v) if ident(v) else '', len(v)))
    for parent in root.iter():
        kids = [k for k in parent if shown(k)]
        name = short(parent.tag)
        where = '%s: %s%s' % (path, name, ' #' + parent.get(A + 'id').split('/')[-1] if parent.get(A + 'id') else '')
        if name.endswith(LINEAR) and name not in ('TableLayout',):
            orient = parent.get(A + 'orientation')
            if orient is None and len(kids) >= 2 and name.endswith('LinearLayout'):
                out.append('%s no-orientation (%d views)' % (where, len(kids)))
            along = A + ('layout_height' if orient == 'vertical' or name == 'TableLayout' else 'layout_width')
            for i, k in enumerate(kids[:-1]):
                if k.get(along) in ('match_parent', 'fill_parent') and not k.get(A + 'layout_weight'):
                    out.append('%s fills-ahead %s%s (%d views after it)' % (where, short(k.tag),
                               ' #' + k.get(A + 'id').split('/')[-1] if k.get(A + 'id') else '', len(kids) - i - 1))
                    break
        elif name.endswith(FRAMES):
            loose = [k for k in kids if not placed(k)]
            if len(loose) >= 3:
                out.append('%s unplaced (%d of %d views)' % (where, len(loose), len(kids)))


def main(args):
    here = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
    paths = []
    for a in args or sorted(glob.glob(os.path.join(here, 'src/main/res/layout*'))):
        paths += sorted(glob.glob(os.path.join(a, '*.xml'))) if os.path.isdir(a) else [a]
    out = []
    for p in paths:
        check(os.path.relpath(p), out)
    print('\n'.join(out))
    print('%d findings in %d files' % (len(out), len({l.split(':')[0] for l in out})), file=sys.stderr)


if __name__ == '__main__':
    main(sys.argv[1:])
