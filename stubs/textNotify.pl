#!/usr/bin/env perl
# Stand-in for textNotify.pl, the downstream processing system's notifier (not part of this
# project). It takes the options the converter passes (-F file -k process -m product code -v
# [-l log dir]), checks that the -F file exists and records the notification as one line in
# textNotify.log, in the -l directory when one is given, else in the current directory.
use strict;
use warnings;
use Getopt::Std;

my %opt;
getopts('F:k:m:l:v', \%opt) or die "usage: textNotify.pl -F file -k process -m code [-v] [-l logdir]\n";
defined $opt{F} && -f $opt{F} or die "textNotify.pl: no such file: " . ($opt{F} // '(none)') . "\n";

my $log = (defined $opt{l} ? "$opt{l}/" : '') . 'textNotify.log';
open(my $fh, '>>', $log) or die "textNotify.pl: can't append to $log: $!\n";
print $fh join(' ', scalar(localtime), "file=$opt{F}", 'process=' . ($opt{k} // ''), 'product=' . ($opt{m} // '')), "\n";
close($fh);
print "notified $opt{k} of $opt{F}\n" if $opt{v};
