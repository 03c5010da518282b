# Prints the abstract representation (ARFile JSON) of one Python file.
# Usage: sh run.sh <python> <file.py> <imports.json>
exec "$1" "$(dirname "$0")/sources/ar_parser.py" "$2" "$3"
