#!/bin/sh
# Stand-in SLD update script: appends the arguments it was run with to sld-runs.log beside it,
# then, a moment later as a longer update would, reports the update on its output.
echo "$*" >> "$(dirname "$0")/sld-runs.log"
sleep 1
echo "Updated the SLD with $*"
