#!/usr/bin/env bash
# The start: the broker, the backend replacement and the app in Robolectric, from the launcher on.
# Usage: tools/start.sh [PHONE]   (with a phone number it signs in and goes on to Home)
set -e
cd "$(dirname "$0")/.."
bash tools/broker.sh
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.tel="${1:-}" \
  -Dsurefire.printSummary=false 2>&1 | grep -E '^(==|   |backend:)'
