#!/usr/bin/env bash
# The start: runs the comm server stand-in and AppExeMain under Robolectric with an app definition folder
# (the shipped src/main/assets when none is given), prints the screen's view tree and saves PNGs under target/screens/.
# Usage: tools/start.sh [definition-folder] [step ...]    a step is tap:<part name> or type:<part name>=<text>
set -euo pipefail
cd "$(dirname "$0")/.."
definition=${1:-}
[ $# -gt 0 ] && shift
steps=$(IFS=';'; echo "$*")
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dappexe.definition="$definition" -Dappexe.steps="$steps"
