#!/bin/sh
# Stand-in for the script that mails a notification: it appends the subject ($1) and the message ($2)
# to notify.log beside it.
printf '%s\n%s\n\n' "$1" "$2" >> "$(dirname "$0")/notify.log"
