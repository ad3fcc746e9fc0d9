#!/bin/sh
echo "Content-type: text/plain"
echo
echo "Hello, $QUERY_STRING"
if [ "$REQUEST_METHOD" = POST ]; then head -c "$CONTENT_LENGTH"; echo; fi
