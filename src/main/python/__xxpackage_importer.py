"""Puts package folders on sys.path for PackageImporterTask."""
import os
import sys


def add_to_path(path):
    if path not in sys.path:
        sys.path.insert(0, path)


def add_all_to_path(paths):
    for path in paths.split(os.pathsep):
        add_to_path(path)


def remove_from_path(path):
    while path in sys.path:
        sys.path.remove(path)
