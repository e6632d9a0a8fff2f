#!/bin/sh
# Stand-in SLD update script: appends the arguments it was run with to sld-runs.log beside it.
echo "$*" >> "$(dirname "$0")/sld-runs.log"
