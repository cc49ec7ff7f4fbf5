#!/usr/bin/env python3
"""Rewrites the AndroidX POMs in a local Maven repository so that Maven can use them.

AndroidX POMs name AAR dependencies as <type>aar</type> (which never reaches a jar class path) and
pin siblings with hard ranges such as [1.9.3] that clash; both are rewritten in place. Each AAR's
classes then stand beside its POM as a jar (tools/build.sh does that).
Usage: fix_poms.py REPO_DIR
"""
import os, re, sys

repo = sys.argv[1]
for group in ("androidx",):
    root = os.path.join(repo, group)
    for d, _, files in os.walk(root):
        for f in files:
            if not f.endswith(".pom"):
                continue
            p = os.path.join(d, f)
            s = open(p, encoding="utf-8").read()
            t = re.sub(r"\s*<type>aar</type>", "", s)
            t = re.sub(r"<version>\[([^,\]\)]+)\]</version>", r"<version>\1</version>", t)
            if t != s:
                open(p, "w", encoding="utf-8").write(t)
