"""Makes each version's resource files from the readable text beside this script.

python3 gen/make.py OUT writes OUT/nokia, OUT/midp and OUT/large; each version's own module
(nokia.py, midp.py, large.py) fills its folder.
"""
import importlib, os, sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
for version in ('nokia', 'midp', 'large'):
    out = os.path.join(sys.argv[1], version)
    os.makedirs(out, exist_ok=True)
    if os.path.exists(os.path.join(os.path.dirname(os.path.abspath(__file__)), version + '.py')):
        importlib.import_module(version).build(out)
