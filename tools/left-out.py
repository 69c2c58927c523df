#!/usr/bin/env python3
"""Checks that pom.xml's <excludes> and README.md's "Left out of the build" list name the same files."""
import re, sys
pom = set(re.findall(r'<exclude>([^<]+)</exclude>', open('pom.xml').read()))
readme = open('README.md').read().split('## Left out of the build', 1)[1]
listed = set(re.findall(r'^- `([^`]+)`', readme, flags=re.M))
for f in sorted(pom - listed): print('in pom only:', f)
for f in sorted(listed - pom): print('in README only:', f)
sys.exit(1 if pom != listed else 0)
