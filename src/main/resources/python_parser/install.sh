# Prepares the parser's virtual environment (venv), in which the DOT export runs; the parser
# needs only Python's standard library, so nothing is installed into it.
# Usage: sh install.sh <python> <pip>
cd "$(dirname "$0")" && { [ -f venv/bin/activate ] || "$1" -m venv --without-pip venv; }
